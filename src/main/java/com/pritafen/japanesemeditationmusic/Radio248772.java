/*
 * An Android screen that lists radio and audio tracks, controls playback through a bound
 * AudioService, and reacts to local broadcasts from the player, the ringtone setter and a playlist
 * manager service. onStart binds the player through playerConnection and registers three
 * receivers, and onStop saves the playlist, unbinds and unregisters them, so those fields are only
 * live between the two calls. The playlist is either built at once from resource arrays or
 * requested from Radio248772_PlaylistManager with LOAD or EXPAND intents, and the result comes
 * back as a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast. When both a playlist and a bound
 * service exist, the two are reconciled and an auto-play requested at launch may start. Context
 * menu entries route to track info, cache, playback, ringtone and share actions. Ringtone actions
 * go through write-settings and storage permission steps, keeping the pending request in fields
 * until a result callback returns.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Implements the view click listener for the transport buttons and the adapter's item click and
 * context menu callbacks, so the PlaylistAdapter built in refreshPlaylistView reports rows back
 * here.
 */
public class Radio248772 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
    private static boolean autoStartEnabled = true;

    /**
     * Static, so every instance of this screen shares it; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static ParentChecker activityHelper = new ParentChecker();

    /**
     * Toolbar swatch background, set only when onToolbarSwatchReady gets a color other than -1,
     * and painted onto the music controls strip.
     */
    private int swatchColor;
    /**
     * Last text given to setTitleText, kept even when the title view is missing so it can be saved
     * in the instance state; the Stopped and now-playing handlers compare it with the no_track
     * string.
     */
    private String statusText;

    // service references
    private AudioService audioService;
    /**
     * Registered in onStart only while null, then unregistered and set back to null in onStop, so
     * null means it is not registered.
     */
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * May be null; the cache actions in onContextItemSelected then fall back to starting
     * AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate; onStart and onStop register and unregister all three receivers through
     * it, so onCreate must run first.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Cache sync task; onStop cancels it and clears the field.
     */
    private CacheSyncTask infoLoadTask;
    /**
     * Inflated once by onCreateDialog for dialog 2; onPrepareDialog fills its sections and
     * onSaveInstanceState reads the description scroll position from it.
     */
    private View infoDialogView;
    /**
     * Vertical scroll of the track info dialog, saved under TrackInfoScrollY and reapplied after
     * layout by onPrepareDialog.
     */
    int infoScrollY;
    /**
     * Texts for the track info dialog; onPrepareDialog hides each section whose text is null or
     * empty, and all six are saved and restored across recreation.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Item whose info lookup is running; it is set before showDialog(3), cleared by showTrackInfo,
     * by cancelling the progress dialog and by onDestroy, and saved as a parcelable so a recreated
     * screen repeats the lookup.
     */
    AudioItem pendingItem;
    /**
     * Running metadata lookup; the progress dialog's cancel listener and onDestroy cancel it.
     */
    AudioInfoTask metadataTask;
    /**
     * Volatile because it can be written off the main thread; hasChangedHtml compares item uris
     * against it, and it is saved under LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need the playlist manager to expand them; this decides whether
     * onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh launch that did not come from the notification, and cleared
     * once a service and a playlist are both present, whether or not playback started.
     */
    private boolean autoPlayOnStart;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu; null until onCreateOptionsMenu runs, or when the menu
     * has no refresh item.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the menu existed, so onCreateOptionsMenu can show the
     * spinner late; it is saved across recreation.
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps its refresh item; set with playlistExpandable and saved
     * across recreation.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is up; both ways of closing it clear the flag, and onCreate
     * uses it to decide the cache age of the first load.
     */
    boolean showingTrackInfo;

    /**
     * Playlist shown in the list, replaced when the manager broadcasts a loaded or expanded list,
     * or by the service's own instance when it already holds the same list.
     */
    private Playlist playlist;
    private AdController audioCacheHandle;

    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means not resolved yet; onCreate fills it from AppUtils and the share fallback passes it
     * to AppUtils.getStationName.
     */
    int defaultColor = -1;
    /**
     * Pending ringtone request type (1 ringtone, 2 notification, 3 alarm) and row position, kept
     * while a permission dialog or the system settings screen is open; -1 in either means nothing
     * is pending.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;

    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Created on first use and then reused with new text, so rapid messages reuse one toast.
     */
    private Toast toast = null;
    /**
     * Replaced by applyToolbarColor, which onCreate calls with -1 to resolve the toolbar theme's
     * primary color.
     */
    private int toolbarColor = -0x20000001;
    private int toolbarAccentColor = -0x20000001;
    /**
     * serviceBound is set by playerConnection and bindRequested when a bind is issued; together
     * they stop onStart and playTrack from binding twice, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareOnBar = true;

    /**
     * Next visibility for the time view; the blink runnable shows or hides by it and then flips
     * it.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the screen; dialog work from lookup callbacks is posted
     * through it.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Row index from the starting intent's AutoPlayTrack extra, or -1; it is reset after one
     * attempt, and that attempt plays only when the service is stopped or paused on another list.
     */
    private int autoPlayTrack = -1;

    /**
     * Runs when the AudioService bind from onStart or playTrack completes: it updates the
     * controls, restarts the blink for a paused service on this list, reconciles the two
     * playlists, then handles any launch auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder carries a reference to the service object, so the screen calls the
            // service directly instead of only through intents.
            audioService = (AudioService) ((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;

            // updatePlaybackUi does nothing unless the service already holds this playlist, so on
            // a first bind only the later steps have effect.
            updatePlaybackUi();

            if (audioService != null && isPlayingThisPlaylist())
            {
                AudioService.PlayerState state = audioService.getPlayerState();

                if (state == AudioService.PlayerState.Paused)
                {
                    if (blinkController != null)
                        blinkController.start();
                }
            }

            // Both objects are needed here; if the playlist is still loading, refreshPlaylistView
            // does the same auto-play check once the playlist arrives.
            if (playlist != null && audioService != null)
            {
                Playlist audioPlaylist = audioService.getPlaylist();

                if (audioPlaylist == null || audioPlaylist.size() == 0)
                {
                    // The service has no playlist yet, so give it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSamePlaylist(audioPlaylist))
                {
                    // Use the service's instance of the same playlist
                    playlist = audioPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    // The adapter is pointed at the same object, so rows redraw from the instance
                    // the service changes while it plays.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.setPlaylist(audioPlaylist);
                }

                // Auto-play must not interrupt what the service is already doing; for example a
                // service paused on another list gives true, while one paused on this list or
                // playing anything gives false.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() &&
                    !playlist.isSamePlaylist(audioService.getPlaylist()));
                // An explicit track from the intent wins over plain auto-start, and both flags are
                // cleared so a later rebind does not start playback again.
                if (autoPlayTrack >= 0)
                {
                    // A track was requested by the starting intent
                    if (canAutoPlay)
                    {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart)
                {
                    if (canAutoPlay)
                    {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Connection for the audio cache service; on connect it keeps a direct reference used by the
     * context menu and by CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            // Selects audio_cache.dat as the cache file and then merges the screen-specific cache
            // file into it; the merge runs after the target file is set.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio248772_cache.dat");
        }

        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // Both cache references are dropped when the cache service goes away.
            audioCacheHandle = null;
        }
    };


    // Toggles the time display on and off
    private BlinkController blinkController = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeView != null)
            {
                // Applies the visibility stored by the previous call and then flips it, so each
                // tick alternates the time view between shown and hidden.
                timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });


    /**
     * Updates the seek bar and time text once and reposts itself every second only while the
     * service is playing, so it stops by itself when playback ends; onStop and updatePlaybackUi
     * remove pending copies.
     */
    private Runnable progressRunnable = new Runnable()
    {
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();

                    // A position of -1 from the service is shown as 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        // Keep updating every 1000 msecs (1 second)
                        seekBar.postDelayed(progressRunnable, 1000);
                }
                else
                {
                    // Without a seek bar only the time text follows the position, and the repost
                    // goes through the time view instead.
                    int position = audioService.getPosition();

                    if (position != -1)
                        setTimeText(TimeFormatter.format(position));
                    else
                        setTimeText("0:00");

                    if (audioService.isPlaying())
                        timeView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };


    /**
     * Builds share text as "title (artist, album, year)", leaving out empty parts. For example,
     * title "Rain", artist empty, album "Calm", year "1999" gives "Rain (Calm, 1999)". If the
     * title is empty, only the uri is used, with no parentheses and no second uri. The result is
     * wrapped in the listening_to format string, unless it is empty.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String info = "";

        if (item != null)
        {
            info = item.title;

            // With no title the uri alone is used and the artist, album and year are never looked
            // at.
            if (info == null || !(info.length() > 0))
            {
                info = "";

                if (item.uri != null && item.uri.length() > 0)
                    info = item.uri;
            }
            else
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear)
                {
                    info = info + " (";

                    if (hasArtist)
                    {
                        info = info + artist;

                        if (hasAlbum)
                        {
                            info = info + ", " + album;
                        }

                        if (hasYear)
                        {
                            info = info + ", " + year;
                        }
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            info = info + album;

                            if (hasYear)
                                info = info + ", " + year;
                        }
                        else if (hasYear)
                        {
                            info = info + year;
                        }
                    }

                    info = info + ")";
                }

                // Remote items get their uri appended after a space, so the shared text carries
                // something a receiver can open.
                if (item.isRemote())
                {
                    if (info.length() > 0)
                        info = info + " ";

                    info = info + item.uri;
                }
            }
        }

        // An empty result is returned as is, so callers can test for length 0 and pick their own
        // fallback text.
        return info.length() > 0 ? getString(R.string.listening_to, info) : info;
    }

    /**
     * Last step before setting a ringtone: it records the request, and without the storage write
     * permission it either explains and asks or asks at once, using the type as request code so
     * onRequestPermissionsResult can tell cases 1 to 3 apart; with the permission it sets the
     * sound at once.
     */
    private void setSoundAfterPermission(int type, int itemIndex)
    {
        pendingRequestType = type;
        pendingItemIndex = itemIndex;

        // Any result other than 0 from checkSelfPermission means the permission is missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                this.showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Yes
                                ActivityCompat.requestPermissions(Radio248772.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // No
                            default:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface arg0)
                    {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        }
        else
        {
            // Request types map to ringtone types 1, 2 and 4; type 3 becomes 4 because
            // getRingtoneTypeName accepts 4 for the alarm sound and rejects 3.
            switch (type)
            {
                case 1:
                    setAsRingtone(itemIndex, 1);
                    break;
                case 2:
                    setAsRingtone(itemIndex, 2);
                    break;
                case 3:
                    setAsRingtone(itemIndex, 4);
                    break;
                default:
                    break;
            }

            // Both pending fields are cleared after a direct set, since no result callback will do
            // it.
            pendingRequestType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file; maxAge is passed through to the
     * manager, which answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver expands
     * the resources on the second answer.
     */
    private void startPlaylistLoad(long maxAge)
    {
        // The action string, the file name and the extras here must match what
        // Radio248772_PlaylistManager reads.
        Intent intent = new Intent("com.pritafen.japanesemeditationmusic.Radio248772.PlaylistManager.action.LOAD", null, this, Radio248772_PlaylistManager.class);

        intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.FILENAME", "Radio248772_" + "playlist.json");
        intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Lookup callbacks end here: the task and pending item are cleared at once, then the dialog
     * work is posted to the handler so the progress dialog is replaced by the info dialog on the
     * handler's thread.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        metadataTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Removes the progress dialog for good, so the next lookup creates a fresh one
                    // with its cancel listener.
                    removeDialog(3);

                    String shoutcast = "";

                    // A missing result and the shared empty metadata instance are both treated as
                    // no stream data, so only the item title is shown.
                    if (metadata == null || metadata == TrackMetadata.empty())
                    {
                        infoTitle = item.title;
                    }
                    else
                    {
                        String separator = System.getProperty("line.separator");

                        // The current song is added after a blank line; for example title
                        // "Station" and song "Tune" give "Station", an empty line, then "Tune".
                        if (metadata.getSongTitle().length() > 0)
                            infoTitle = item.title + separator + separator + metadata.getSongTitle();
                        else
                            infoTitle = item.title;

                        // Builds the stream statistics block: online status from a non-zero online
                        // flag, then listener counts, peak, maximum and bitrate, each on its own
                        // line.
                        shoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast = shoutcast + separator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        shoutcast = shoutcast + separator + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        shoutcast = shoutcast + separator + getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        shoutcast = shoutcast + separator + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    // Album, artist and year are cleared so onPrepareDialog hides those sections
                    // and no values from an earlier track remain.
                    infoAlbum = "";
                    infoArtist = "";
                    infoYear = "";
                    infoShoutcast = shoutcast;
                    infoDescription = item.description;
                    // A new info dialog always opens at the top of the description.
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    // onCreateDialog builds dialog 2 only the first time; onPrepareDialog refills
                    // it from the info fields on every show.
                    showDialog(2);
                    hasChangedHtml(item.uri);
                }
            });
        }
    }

    /**
     * The service may hold a separate playlist instance, so both objects are updated; the mode is
     * also stored under PLAYLIST_MODE, which getPlaylistMode reads first.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist servicePlaylist;

        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;

        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;

        SharedPreferences preferences = getAppPreferences();

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the stored mode is in place before any later
                // getPlaylistMode call.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The service's repeat mode is set through its own method, and the playlist's field is updated
     * separately; the mode is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences preferences = getAppPreferences();

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The same click handler serves both buttons, so it must tell them apart by the which
     * argument; cancelling by back or outside touch goes to the separate cancel handler.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelHandler)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(message).setPositiveButton(android.R.string.ok, handler).setNegativeButton(android.R.string.cancel, handler).setOnCancelListener(cancelHandler);
        builder.create().show();
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Pause is shown only when audio is playing and the service holds this playlist; for
        // another list this screen shows Play.
        if (isPlaying && this.isPlayingThisPlaylist())
            isPlaying = true;
        else
            isPlaying = false;

        // The views are looked up lazily, so this works before onCreate has cached them and after
        // they were cleared.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
        {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns false for a null uri or one equal to lastBadHtml; onPrepareDialog then shows empty
     * metadata instead of starting a stream lookup.
     */
    private boolean hasChangedHtml(String html)
    {
        if (html == null || html.equals(lastBadHtml))
            return false;

        return true;
    }

    /**
     * Used when the app may not change system settings: a dialog leads to the system's
     * write-settings screen, started for request 50, and onActivityResult rechecks the permission
     * and resumes with the pending type and position.
     */
    private void requestWriteSettingsPermission(int requestType, final int itemIndex)
    {
        pendingRequestType = requestType;
        pendingItemIndex = itemIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The settings screen is opened for this package so the user lands
                                // on this app's toggle.
                                intent.setData(Uri.parse("package:com.pritafen.japanesemeditationmusic"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface arg0)
                    {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Null or empty text is ignored, so callers can pass an optional message without checking it.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 asks for the toolbar theme's primary color; if the theme attribute is not
     * present, the toolbar color keeps its previous value. The color is then applied to the play,
     * pause and stop icons and to the title and time texts.
     */
    private void applyToolbarColor(int newColor)
    {
        if (newColor == -1)
        {
            int tb = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);

            if (tb != 0)
            {
                newColor = ThemeAttrs.getPrimaryColor(ThemeAttrs.getThemedContext(this, tb));
                toolbarColor = newColor;
            }
        }
        else
        {
            toolbarColor = newColor;
        }

        // The accent falls back to the main color and is derived from the theme's secondary color
        // when the toolbar theme exists.
        toolbarAccentColor = toolbarColor;

        int tb = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);

        if (tb != 0)
        {
            toolbarAccentColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.getThemedContext(this, tb), toolbarColor);
        }

        ImageView iv = (ImageView)findViewById(R.id.play);

        if (iv != null)
            iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView)findViewById(R.id.pause);

        if (iv != null)
            iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

        TextView tv = (TextView)findViewById(R.id.track_title);

        if (tv != null)
            tv.setTextColor(toolbarColor);

        tv = (TextView)findViewById(R.id.time_current);

        if (tv != null)
            tv.setTextColor(toolbarColor);

        iv = (ImageView)findViewById(R.id.stop);

        if (iv != null)
            iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
    }


    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid and
     * gives an item, and the item is not a live stream; the first check that fails shows a long
     * toast. Otherwise SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setAsRingtone(int index, int type)
    {
        AudioItem item = null;

        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                if (this.playlist.isValidIndex(index))
                    item = this.playlist.getItem(index);

                if (item != null)
                {
                    if (item.source.isLiveStream())
                    {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (this.hasPhoneService() || type != 1)
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.pritafen.japanesemeditationmusic.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.pritafen.japanesemeditationmusic.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.pritafen.japanesemeditationmusic.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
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
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The time view is found lazily, so calls before inflation or after it is cleared do nothing.
     */
    private void setTimeText(String text)
    {
        if (timeView == null)
            timeView = (TextView)this.findViewById(R.id.time_current);

        if (timeView != null)
            timeView.setText(text);
    }

    /**
     * Marks the index current, then fetches the item through the adapter, so nothing plays until
     * refreshPlaylistView has set an adapter; the service gets this playlist and a play intent
     * carrying the index.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.pritafen.japanesemeditationmusic.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            // Clearing the cached title view makes updatePlaybackUi set the title again, since it
            // only writes the title while that field is null.
            titleView = null;

            // With no binding yet, the same play intent is used to bind, and onServiceConnected
            // later refreshes the controls.
            if (!serviceBound)
            {
                bindRequested = true;
                this.bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    /**
     * The text is stored before the view lookup, so it is kept for saving even when no title view
     * exists.
     */
    private void setTitleText(String title)
    {
        statusText = title;

        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * Only types 1, 2 and 4 are valid; 3 and any other value throw IllegalArgumentException, which
     * is why alarm requests become type 4 before they reach here.
     */
    private String getRingtoneTypeName(int type)
    {
        int res;

        switch (type)
        {
            case 1:
                res = R.string.ringtone;
                break;
            case 2:
                res = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case 4:
                res = R.string.alarm_sound;
        }

        return this.getString(res);
    }

    /**
     * Gives the lower-cased screen type plus a suffix, radio_event.
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onItemClick(int pos)
    {
        // Negative positions are ignored, so no index is set and no playback starts.
        if (pos < 0)
            return;

        playTrack(pos);

        String event = Radio248772.getEventName();
        String activity = getActivityTitleForAnalytics();
    }

    /**
     * Forces a rebuild from the track resource arrays: an empty playlist with the name, modes and
     * class-name id is handed to the manager as its current list, then the manager expands it,
     * saves it, and broadcasts PLAYLIST_EXPANDED, which also hides the spinner started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.pritafen.japanesemeditationmusic.Radio248772.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio248772_PlaylistManager.class);
        Playlist.ShuffleMode mode = this.getPlaylistMode();

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.name = "Radio248772/radio_playlist_9";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = mode;
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The id is this class's name, the same one onCreate gives the playlist it builds from
        // resources.
        builder.id = this.getClass().getName();

        Playlist loadingList = builder.build();

        // The manager reads this static playlist while it expands, so it is set before the intent
        // is started.
        Radio248772_PlaylistManager.setCurrentPlaylist(loadingList);

        intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.FILES_RES_ID", R.array.Radio248772_track_files);
        intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio248772_track_titles);
        intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio248772_track_descriptions);
        intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio248772_track_types);
        intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.FILENAME", "Radio248772_" + "playlist.json");
        intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, restores the
     * saved scroll row, and then makes the launch auto-play check when the service is already
     * bound.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio248772));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null)
        {
            // Auto-play happens only while the service is stopped, or is paused on a
            // different list. A service already playing this list is not interrupted.
            if (autoPlayTrack >= 0)
            {
                // Play the track requested by the starting intent
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
            }
            else if (autoPlayOnStart)
            {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                    playTrack(0);
            }

            // Cleared only when both playlist and service exist; otherwise the flag waits for
            // whichever arrives later to handle it.
            autoPlayOnStart = false;
        }
    }

    /**
     * Each entry puts its action in the group id and the row position in the item id; track info
     * is offered only for a row with an item, and the ringtone entry only when enabled and the
     * device has telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (this.playlist == null || !this.playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);

        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasPhoneService())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

        if (notificationEnabled)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

        if (alarmEnabled)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

        if (shareEnabled)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    /**
     * Preferences shared under one file name, holding the shuffle and repeat modes.
     */
    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences("com.pritafen.japanesemeditationmusic.AudioActivity", 0);
    }

    /**
     * A stored PLAYLIST_MODE wins and must be a ShuffleMode name for valueOf; without one the mode
     * comes from the playlist, then from the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getAppPreferences();

        if (preferences != null && preferences.getString("PLAYLIST_MODE", null) != null)
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", null));

        if (mode == null)
        {
            if (this.playlist != null)
                mode = this.playlist.shuffleMode;
            else if (this.audioService != null)
                mode = this.audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Reads the per-screen listIndex written by saveListState, defaulting to row 0, and scrolls
     * there.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences app_preferences = this.getPreferences(MODE_PRIVATE);

        if (app_preferences != null)
        {
            int scroll = app_preferences.getInt("listIndex", 0);

            if (this.layoutManager != null)
            {
                layoutManager.scrollToPosition(scroll);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible, plus the
     * playlist's player state and current track.
     */
    private void saveListState()
    {
        if (this.layoutManager != null)
        {
            int scroll = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (scroll == -1)
                scroll = 0;

            SharedPreferences app_preferences = this.getPreferences(MODE_PRIVATE);

            if (app_preferences != null)
            {
                SharedPreferences.Editor editor = app_preferences.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", scroll);

                    if (playlist != null)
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
     * Checks only that the service holds this same playlist, not whether audio is playing; a
     * paused or stopped service on this list still counts.
     */
    private boolean isPlayingThisPlaylist()
    {
        if (audioService == null)
            return false;

        if (playlist == null)
            return false;

        if (!playlist.isSamePlaylist(audioService.getPlaylist()))
            return false;

        return true;
    }

    /**
     * Runtime write-settings permission exists from API 23, so older versions always count as
     * allowed.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only a reported phone type of
     * none returns false.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);

        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            return true;

        return false;
    }

    private static boolean isExternalStorageMounted()
    {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * If the menu is not built yet, the request is remembered in refreshPending and replayed by
     * onCreateOptionsMenu.
     */
    private void showRefreshSpinner()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshPending = false;
        }
        else
        {
            refreshPending = true;
        }
    }

    private void hideRefreshSpinner()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);

        refreshPending = false;
    }

    /**
     * Refreshes title, time and buttons only while the service holds this playlist; for another
     * list the controls are left as they are.
     */
    private void updatePlaybackUi()
    {
        boolean isPlaying = false;

        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasTrack())
            {
                // The title is written only when the title view is not cached, which is why
                // playTrack and onStop clear it to force a rewrite.
                if (titleView == null)
                    this.setTitleText(audioService.getNowPlayingText());

                int pos = audioService.getPosition();

                if (pos != -1)
                    this.setTimeText(TimeFormatter.format(pos));
                else
                    this.setTimeText("0:00");

                isPlaying = audioService.isPlaying();

                if (isPlaying && timeView != null) {
                    // Removing first leaves at most one scheduled update, so repeated calls do not
                    // speed up the ticking.
                    timeView.removeCallbacks(progressRunnable);
                    timeView.postDelayed(progressRunnable, 1000L);
                }
            }
            else
            {
                this.setTimeText("0:00");
            }

            this.updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The manager takes the playlist from a static holder, so it is set before the SAVE intent is
     * started.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.pritafen.japanesemeditationmusic.Radio248772.PlaylistManager.action.SAVE", null, this, Radio248772_PlaylistManager.class);

        intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.FILENAME", "Radio248772_" + "playlist.json");
        Radio248772_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    // Hands the loaded playlist to the audio service, keeping the service's current track selected
    private void syncWithServicePlaylist(Playlist loaded)
    {
        // Returns without giving the service anything when there is no service or no loaded list;
        // with no service playlist the loaded list is simply handed over.
        if (audioService != null && loaded != null)
        {
            Playlist audioPlaylist = audioService.getPlaylist();

            if (audioPlaylist != null)
            {
                Playlist.ensureInitialized();

                // Callers assign loaded to playlist first, so when the service already holds an
                // equal list the index copy is skipped.
                if (!audioPlaylist.isEqualTo(playlist))
                {
                    // The service is playing some other list, so it keeps its own and this method
                    // returns early.
                    if (!audioPlaylist.isSamePlaylist(loaded))
                        return;

                    int index = audioPlaylist.getCurrentIndex();

                    // The service's stored index is not trusted unless it points at the item the
                    // service is actually on; otherwise that item is looked up in the loaded list
                    // by item, then by uri, and -1 if absent.
                    if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            index = loaded.indexOf(currentItem);

                            if (index == -1)
                                index = loaded.indexOf(currentItem.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index not found in the loaded list leaves its current index unchanged.
                    if (loaded.isValidIndex(index))
                        loaded.setCurrentIndex(index);
                }

                // The loaded list takes the service's player state so rows show the right playing
                // or paused marks.
                loaded.playerState = audioService.getPlayerState();
            }

            audioService.setPlaylist(loaded);
            audioService.playerType = 3;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio248772_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Parent screen class names come from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asked of the shared static helper with the "material" key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request 50 is the write-settings screen opened by requestWriteSettingsPermission; the
        // system result code is not used, only a fresh canWriteSettings check.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // Resuming may still show the storage permission step inside
                // setSoundAfterPermission, and both pending values must be set for it to run.
                if (pendingRequestType != -1 && pendingItemIndex != -1)
                    setSoundAfterPermission(pendingRequestType, pendingItemIndex);
            }
            else
            {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();

        // Play gives the service this playlist and starts at the current index, or 0 without a
        // playlist; pause and stop only send the action to the service.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("com.pritafen.japanesemeditationmusic.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.pritafen.japanesemeditationmusic.extra.PLAYER_TYPE", 3);
                startService(intent);

                String event = Radio248772.getEventName();
                String activity = getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.prev)
        {
            // While the service plays this list, previous and next go to the service; otherwise
            // the playlist's own position moves and only the list redraws, with nothing played.
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.previous();

                RecyclerView.Adapter rva = recyclerView.getAdapter();

                if (rva != null)
                    rva.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter rva = recyclerView.getAdapter();

                if (rva != null)
                    rva.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Any mode other than SEQUENTIAL counts as on, so the toggle turns it off.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode counts
            // as OFF.
            Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (mode)
            {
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

    /**
     * Context menu items carry the action in their group id and the playlist position in their
     * item id, as added by onCreateItemContextMenu. Group 6 is track info, 11 download and play, 12
     * download, 13 cancel download, 14 and 15 play, 16 pause, 17 stop, 18 reset position, 19
     * delete cached file, and 1 to 4 ringtone, notification, alarm and share. An item id of -1
     * carries no position and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // The position travels in the item id, so -1 means the entry did not come from
        // onCreateItemContextMenu.
        if (id != -1)
        {
            AudioItem ai = null;

            switch (item.getGroupId())
            {
                case 6: // track info
                    if (this.playlist != null)
                    {
                        ai = this.playlist.getItem(id);

                        if (ai != null)
                        {
                            // onPrepareDialog for dialog 3 reads pendingItem to start the lookup,
                            // so it must be set before showDialog.
                            pendingItem = ai;
                            this.showDialog(3);
                        }
                    }

                    break;
                case 12: // download
                    if (this.playlist != null)
                    {
                        ai = this.playlist.getItem(id);

                        // Only downloadable items that are not live streams are cached.
                        if (ai != null && ai.isDownloadable() && !ai.source.isLiveStream())
                        {
                            // Without a direct reference the download goes through an intent to
                            // the cache service, with autoplay off.
                            if (this.cacheService == null)
                            {
                                Intent intent = new Intent("com.pritafen.japanesemeditationmusic.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.pritafen.japanesemeditationmusic.extra.FROM_URI", ai.uri);
                                intent.putExtra("com.pritafen.japanesemeditationmusic.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                            else
                            {
                                this.cacheService.download(ai.uri);
                            }
                        }
                    }

                    break;
                case 13: // cancel download
                    if (this.playlist != null && this.cacheService != null)
                    {
                        ai = this.playlist.getItem(id);

                        if (ai != null)
                            this.cacheService.cancelDownload(ai.uri);
                    }

                    break;
                case 11: // download and play
                    if (this.playlist != null)
                    {
                        ai = this.playlist.getItem(id);

                        if (ai != null && ai.isDownloadable() && !ai.source.isLiveStream())
                        {
                            // Separate codes from RequestCodes.next keep the play and load
                            // PendingIntents from matching each other or earlier ones.
                            int requestCode = RequestCodes.next();
                            Playlist copy = this.playlist;
                            String title = ai.title;
                            PendingIntent autoplayIntent = null;
                            // The play intent carries the track index, player type, playlist id,
                            // manager prefix, optional title and a load PendingIntent, so the
                            // service can rebuild this playlist when the download ends.
                            Intent intent = new Intent("com.pritafen.japanesemeditationmusic.audio.action.PLAY", null, this, AudioService.class);

                            intent.putExtra("com.pritafen.japanesemeditationmusic.extra.TRACK_INDEX", id);
                            intent.putExtra("com.pritafen.japanesemeditationmusic.extra.PLAYER_TYPE", 3);

                            if (copy != null)
                                intent.putExtra("com.pritafen.japanesemeditationmusic.extra.PLAYLIST_ID", copy.id);

                            intent.putExtra("com.pritafen.japanesemeditationmusic.extra.PLAYLIST_MANAGER_PREFIX", Radio248772_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty())
                                intent.putExtra("com.pritafen.japanesemeditationmusic.extra.TITLE", title);

                            Intent loadIntent = Radio248772_PlaylistManager.createLoadIntent(this, "Radio248772_" + "playlist.json");

                            intent.putExtra("com.pritafen.japanesemeditationmusic.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

                            // The cache service fires this immutable intent after the download
                            // when autoplay is requested.
                            autoplayIntent = PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);

                            if (autoplayIntent != null)
                            {
                                if (this.cacheService == null)
                                {
                                    Intent cacheIntent = new Intent("com.pritafen.japanesemeditationmusic.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);

                                    cacheIntent.putExtra("com.pritafen.japanesemeditationmusic.extra.FROM_URI", ai.uri);
                                    cacheIntent.putExtra("com.pritafen.japanesemeditationmusic.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.pritafen.japanesemeditationmusic.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    this.startService(cacheIntent);
                                }
                                else
                                {
                                    this.cacheService.startDownload(ai.uri, false, true, autoplayIntent);
                                }

                                String event = Radio248772.getEventName();
                                String activity = this.getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;
                case 14:
                case 15:
                {
                    // Both entries start the chosen row through playTrack.
                    playTrack(id);

                    String event = Radio248772.getEventName();
                    String activity = this.getActivityTitleForAnalytics();
                    break;
                }
                case 19: // delete cached file
                    if (this.playlist != null)
                    {
                        ai = this.playlist.getItem(id);

                        if (ai != null)
                        {
                            if (this.cacheService == null)
                            {
                                Intent intent = new Intent("com.pritafen.japanesemeditationmusic.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.pritafen.japanesemeditationmusic.extra.FROM_URI", ai.uri);
                                this.startService(intent);
                            }
                            else
                            {
                                this.cacheService.deleteCachedFile(ai.uri);
                            }
                        }
                    }

                    break;
                case 16: // pause
                    if (audioService != null && this.playlist != null)
                    {
                        boolean playable = false;

                        // Pause, stop and reset act only on the row the service is currently on in
                        // this same playlist.
                        if (this.playlist.isSamePlaylist(audioService.getPlaylist()))
                            if (this.playlist.isCurrentIndex(id))
                                playable = true;

                        if (playable)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                            startService(intent);
                        }
                    }

                    break;
                case 17: // stop
                    if (audioService != null && this.playlist != null)
                    {
                        boolean playable = false;

                        if (this.playlist.isSamePlaylist(audioService.getPlaylist()))
                            if (this.playlist.isCurrentIndex(id))
                                playable = true;

                        if (playable)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                            startService(intent);
                        }
                    }

                    break;
                case 18: // reset position
                {
                    boolean doRefresh = false;

                    if (audioService != null && this.playlist != null)
                    {
                        boolean playable = false;

                        if (this.playlist.isSamePlaylist(audioService.getPlaylist()))
                            if (this.playlist.isCurrentIndex(id))
                                playable = true;

                        if (playable)
                        {
                            doRefresh = true;
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            // Seeks the live player back to 0 and resets the row's stored cache
                            // progress to match.
                            audioService.seekTo(0);

                            if (cacheService != null)
                                this.cacheService.setItemProgress(playlist.getUri(id), 0);
                        }
                        else if (this.cacheService != null)
                        {
                            // For other rows only the stored progress is reset, which needs the
                            // cache service.
                            cacheService.setItemProgress(playlist.getUri(id), 0);
                            doRefresh = true;
                        }

                        if (doRefresh)
                        {
                            RecyclerView.Adapter rva = this.recyclerView.getAdapter();

                            if (rva != null)
                                rva.notifyDataSetChanged();
                        }
                    }

                    break;
                }
                case 1: // ringtone
                    if (this.ringtoneEnabled)
                    {
                        // With write-settings access the request goes straight to the storage
                        // permission step; otherwise the settings screen comes first and
                        // onActivityResult resumes it.
                        if (this.canWriteSettings())
                            this.setSoundAfterPermission(1, id);
                        else
                            this.requestWriteSettingsPermission(1, id);
                    }

                    break;
                case 2: // notification sound
                    if (this.notificationEnabled)
                    {
                        if (this.canWriteSettings())
                            this.setSoundAfterPermission(2, id);
                        else
                            this.requestWriteSettingsPermission(2, id);
                    }

                    break;
                case 3: // alarm sound
                    if (this.alarmEnabled)
                    {
                        if (this.canWriteSettings())
                            this.setSoundAfterPermission(3, id);
                        else
                            this.requestWriteSettingsPermission(3, id);
                    }

                    break;
                case 4: // share
                    if (this.shareEnabled)
                    {
                        if (this.playlist != null)
                        {
                            ai = this.playlist.getItem(id);

                            if (ai != null)
                            {
                                String text = this.getNowPlayingText(ai);

                                // An item with neither title nor uri gives empty text, so the
                                // station name is shared instead.
                                if (text.length() == 0)
                                    text = this.getString(R.string.listening_to, AppUtils.getStationName(this, defaultColor));

                                Intent intent = new Intent("android.intent.action.SEND");

                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", text);
                                this.startActivity(intent);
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

                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            // Every group handled above returns true even when its guard skipped the action.
            return true;
        }
        else
        {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio248772_activity_title);

        // The control bar is inflated from radio_controls into the stub, and the stub is hidden
        // when inflation gives nothing.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);

            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // Each button is wired to onClick only when the view exists in the inflated layout.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);

        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1)
            defaultColor = AppUtils.getDefaultColor(this);

        boolean gettingTrackInfo;

        if (savedInstanceState != null)
        {
            // Track info counts as in progress when the dialog was showing or a saved lookup item
            // exists; either case disables the cached playlist age below.
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null)
                gettingTrackInfo = true;

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // The saved title is reapplied right away so the bar is not blank until the service
            // answers.
            if (statusText != null)
                setTitleText(statusText);

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;

        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else
        {
            fromNotification = false;
        }

        // A notification tap or a recreation must not restart playback, so only a fresh launch
        // from elsewhere auto-plays.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // When the manager is already loading or expanding, no second request is sent; the flags
        // are restored and the spinner shown if an expansion is running.
        if (!Radio248772_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandable resources go through the manager and arrive by broadcast; plain ones are
            // built here and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio248772_track_types, R.array.Radio248772_track_files);

            if (playlistExpandable)
            {
                needRefresh = true;
                // Accept a cached playlist up to one day old unless track info is being restored
                startPlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // Built directly from the four resource arrays with the stored shuffle mode and
                // repeat off, and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                builder.name = "Radio248772/radio_playlist_9";

                Playlist.PlaylistExpander loaded = builder.fromResources(this, R.array.Radio248772_track_files, R.array.Radio248772_track_titles, R.array.Radio248772_track_descriptions, R.array.Radio248772_track_types);

                loaded.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        }
        else
        {
            if (savedInstanceState == null)
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio248772_track_types, R.array.Radio248772_track_files);

            if (Radio248772_PlaylistManager.isExpanding(this))
                showRefreshSpinner();
        }

        setVolumeControlStream(3);
        AdManager.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        // The display rotation at creation is kept in lastRotation.
        if (display != null)
            lastRotation = display.getRotation();

        // -1 asks applyToolbarColor to resolve the color from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            // Dialog 2 shows track info; both OK and cancel clear showingTrackInfo so a recreation
            // does not reopen it.
            case 2:
                infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(infoDialogView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup, drops the pending item and
                // removes dialog 3 so it is rebuilt next time.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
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
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share action is pinned to the bar with its icon, or removed when shareOnBar is
        // false.
        if (shareOnBar)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(2);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh action exists only for expandable playlists, and a spinner requested earlier
        // is shown now that the item exists.
        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshPending)
                showRefreshSpinner();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        // Items that return false here fall through to super; the shuffle items change the mode
        // and still pass on.
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()))
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
            {
                // The scroll row is saved first so refreshPlaylistView can return to it after the
                // expansion.
                saveListState();
                expandPlaylist();

                String event = Radio248772.getEventName();
                String activity = getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;
            case R.id.share:
            {
                String text = "";

                // Prefers the service's now-playing text unless it is the no_track string, adding
                // the uri for remote items; otherwise the playlist's current item is used, and
                // with no text the station name.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);

                    AudioItem current = audioService.getCurrentItem();

                    if (current != null && current.isRemote())
                    {
                        if (text.length() > 0)
                            text = text + " ";

                        text = text + current.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = getNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppUtils.getStationName(this, defaultColor));

                Intent intent = new Intent("android.intent.action.SEND");

                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        // retainingInstance is cleared on pause and set by onRetainCustomNonConfigurationInstance,
        // which runs only when the screen is recreated for a configuration change.
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is refilled from the info fields on every show, so a dialog rebuilt after
        // recreation shows the saved values.
        if (id == 2)
        {
            if (showingTrackInfo && infoDialogView != null)
            {
                TextView titleText = (TextView)infoDialogView.findViewById(R.id.title_text);

                if (titleText != null)
                    titleText.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));

                View artistHeading = infoDialogView.findViewById(R.id.artist_heading);
                View artistLine = infoDialogView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)infoDialogView.findViewById(R.id.artist_text);

                if (infoArtist != null && infoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);

                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);

                    if (artistText != null)
                    {
                        artistText.setText(infoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);

                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);

                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = infoDialogView.findViewById(R.id.album_heading);
                View albumLine = infoDialogView.findViewById(R.id.album_line);
                TextView albumText = (TextView)infoDialogView.findViewById(R.id.album_text);

                if (infoAlbum != null && infoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);

                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);

                    if (albumText != null)
                    {
                        albumText.setText(infoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);

                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);

                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = infoDialogView.findViewById(R.id.year_heading);
                View yearLine = infoDialogView.findViewById(R.id.year_line);
                TextView yearText = (TextView)infoDialogView.findViewById(R.id.year_text);

                if (infoYear != null && infoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);

                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);

                    if (yearText != null)
                    {
                        yearText.setText(infoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);

                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);

                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = infoDialogView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = infoDialogView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)infoDialogView.findViewById(R.id.shoutcast_text);

                if (infoShoutcast != null && infoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);

                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);

                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(infoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);

                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);

                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = infoDialogView.findViewById(R.id.description_heading);
                View descriptionLine = infoDialogView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)infoDialogView.findViewById(R.id.description_text);

                if (infoDescription != null && infoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);

                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);

                    if (descriptionText != null)
                    {
                        descriptionText.setText(infoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)infoDialogView.findViewById(R.id.scrollview);

                        // Scrolling is posted because the scroll view has no size until layout.
                        if (scrollView != null)
                        {
                            // Restore the saved scroll position once laid out
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);

                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);

                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            // Dialog 3 starts the lookup for the pending item: live streams use ShoutcastInfoTask,
            // assets AssetInfoTask, and other items RemoteInfoLoader, each reporting back through
            // a listener that holds this screen and the item.
            final AudioItem item = this.pendingItem;

            if (item != null)
            {
                if (item.source.isLiveStream())
                {
                    // Only a uri that differs from lastBadHtml is looked up; otherwise empty
                    // metadata is shown at once.
                    if (hasChangedHtml(item.uri))
                    {
                        this.pendingItem = item;

                        ShoutcastInfoTask task = new ShoutcastInfoTask(new Radio248772StreamInfoListener(this, item));

                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }

                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }

                this.pendingItem = item;

                InfoCallback tagListener = new Radio248772TrackInfoCallback(this, item);

                if (item.isAsset())
                {
                    AssetInfoTask task = new AssetInfoTask(tagListener);

                    metadataTask = task;

                    try
                    {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Asset items live under the playlist folder when one is set; for example
                        // folder "music" and uri "a.mp3" give "music/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;

                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        // When the asset cannot be opened, the lookup state is cleared and a show
                        // runnable is posted instead of leaving the progress dialog up.
                        e.printStackTrace();
                        metadataTask = null;
                        this.pendingItem = null;

                        if (handler != null)
                        {
                            handler.post(new Radio248772ShowTrackInfoRunnable(this, item));
                        }

                        return;
                    }
                }

                // Any other item is looked up by its uri on a background task.
                RemoteInfoLoader task = new RemoteInfoLoader(tagListener);

                metadataTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            // No item is pending, for example after a cancel, so the progress dialog is removed
            // and the lookup is reported as failed. It is posted so the removal runs after
            // onPrepareDialog returns.
            if (handler != null)
            {
                handler.post(new Radio248772TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1 to 3 are the types setSoundAfterPermission used as request codes, and type 3
        // maps to ringtone type 4; only a first result of 0 continues.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0)
                    setAsRingtone(pendingItemIndex, 1);

                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0)
                    setAsRingtone(pendingItemIndex, 2);

                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0)
                    setAsRingtone(pendingItemIndex, 4);

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending values are cleared for every request code, including those passed to super.
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed on restart: an EXPANDED status expands again and
        // returns, SAVED reloads with a one-day age, and any other status does nothing.
        if (playlistExpandable)
        {
            AdManager.onActivityRestart();

            PlaylistStatus status = Radio248772_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
                startPlaylistLoad(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // A running lookup item is saved so onCreate can treat track info as in progress and skip
        // the cached playlist.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The live scroll position is read only while the dialog is showing; otherwise the last
        // known value is kept in the field.
        if (showingTrackInfo && infoDialogView != null)
        {
            View scrollView = infoDialogView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The player type preference is read on every start.
        playerMode = PodcastPreferences.getPlayerType(this);

        // Binding happens once per start and stop cycle; it uses the START action and
        // onServiceConnected finishes the setup.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;

            Intent intent = new Intent("com.pritafen.japanesemeditationmusic.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.pritafen.japanesemeditationmusic.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, and onStop nulls
        // them, so each start registers exactly one of each.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.pritafen.japanesemeditationmusic.broadcast.STATE_CHANGED");

            filter.addAction("com.pritafen.japanesemeditationmusic.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pritafen.japanesemeditationmusic.broadcast.POSITION_CHANGED");
            filter.addAction("com.pritafen.japanesemeditationmusic.broadcast.TRACK_CHANGED");
            filter.addAction("com.pritafen.japanesemeditationmusic.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.pritafen.japanesemeditationmusic.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.pritafen.japanesemeditationmusic.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.pritafen.japanesemeditationmusic.Radio248772.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.pritafen.japanesemeditationmusic.Radio248772.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pritafen.japanesemeditationmusic.Radio248772.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pritafen.japanesemeditationmusic.Radio248772.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pritafen.japanesemeditationmusic.Radio248772.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Covers a service that was already bound before this start.
        updatePlaybackUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // The playlist is saved when it came from the manager, unless the manager is already
        // saving or expanding.
        if (playlistExpandable && !Radio248772_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (infoLoadTask != null)
        {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }

        // Unbinds even when only the request was made, so a bind still in flight at stop is
        // released too.
        if (serviceBound || bindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (timeView != null) {
            timeView.removeCallbacks(progressRunnable);
        }

        // Cached views are dropped so the next start looks them up again, and the title is
        // rewritten.
        titleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        // A background of -1 leaves the controls strip unchanged, while the text color is always
        // passed to applyToolbarColor, where -1 means the theme color.
        if (backgroundColor != -1)
        {
            swatchColor = backgroundColor;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);

            if (controls != null)
                controls.setBackgroundColor(swatchColor);
        }

        applyToolbarColor(textColor);
    }

    /**
     * Overridden without calling super, so the inherited leave-hint handling does not run for this
     * screen.
     */
    @Override
    protected void onUserLeaveHint()
    {}

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Updates the controls from player broadcasts; every broadcast is ignored while the service
     * holds another playlist, so this screen never shows another list's state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("com.pritafen.japanesemeditationmusic.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.pritafen.japanesemeditationmusic.extra.STATE");

                intent.getIntExtra("com.pritafen.japanesemeditationmusic.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold a PlayerState name for valueOf.
                switch (AudioService.PlayerState.valueOf(stateName))
                {
                    case Preparing:
                        if (audioService != null)
                            Radio248772.this.setTitleText(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);

                        if (blinkController != null && timeView != null)
                        {
                            blinkController.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }

                        // Preparing resets the bar and time to zero and stops the blink, so a new
                        // track starts from a clean display.
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        Radio248772.this.setTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        if (blinkController != null && timeView != null)
                        {
                            blinkController.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        Radio248772.this.setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkController != null && timeView != null)
                        {
                            blinkController.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }

                        // Stopping clears the title unless it already shows the no_track string.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            Radio248772.this.setTitleText("");

                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        // Paused makes the time view blink; every other state stops the blink and
                        // leaves the time view visible.
                        if (blinkController != null)
                            blinkController.start();

                        break;
                    default:
                        break;
                }

                // The list redraws after every state change so the row marks follow the player.
                RecyclerView.Adapter rva = recyclerView.getAdapter();

                if (rva != null)
                    rva.notifyDataSetChanged();
            }
            else if ("com.pritafen.japanesemeditationmusic.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int offset = intent.getIntExtra("com.pritafen.japanesemeditationmusic.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(offset);
                    Radio248772.this.setTimeText(TimeFormatter.format(offset));
                }
                else
                {
                    int offset = intent.getIntExtra("com.pritafen.japanesemeditationmusic.extra.SEEK_POSITION", 0);

                    Radio248772.this.setTimeText(TimeFormatter.format(offset));
                }
            }
            else if ("com.pritafen.japanesemeditationmusic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String info = intent.getStringExtra("com.pritafen.japanesemeditationmusic.extra.NOW_PLAYING_TEXT");

                // Empty text shows the no_track string; while stopped, any other text is blanked
                // unless the title already shows no_track, which keeps the stopped bar empty.
                if (info == null || info.length() == 0)
                {
                    info = Radio248772.this.getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null)
                        if (audioService.getPlayerState() == AudioService.PlayerState.Stopped)
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                info = "";
                }

                Radio248772.this.setTitleText(info);
            }
            else if ("com.pritafen.japanesemeditationmusic.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.pritafen.japanesemeditationmusic.extra.ERROR_MESSAGE");

                if (message != null)
                    Radio248772.this.setTitleText(message);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {}
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.pritafen.japanesemeditationmusic.SetRingtoneService.RINGTONE_SET".equals(action))
            {}
            else if ("com.pritafen.japanesemeditationmusic.SetRingtoneService.ERROR".equals(action))
            {}
        }
    }

    /**
     * Applies results from the playlist manager: a loaded or expanded list replaces the current
     * one and is synced with the service, a missing saved list starts an expansion, and an
     * expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            PlaylistStatus status;

            if ("com.pritafen.japanesemeditationmusic.Radio248772.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Read before playlist is replaced, so it compares the service with the old list:
                // true when the service has no list or holds the same one.
                final boolean wasPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                // The shuffle mode is taken from preferences and repeat is always reset to OFF on
                // a loaded list.
                shuffleMode = getPlaylistMode();
                repeatMode = Playlist.RepeatMode.OFF;

                Playlist loaded = Radio248772_PlaylistManager.getCurrentPlaylist();

                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    Radio248772.this.syncWithServicePlaylist(playlist);

                    Radio248772.this.refreshPlaylistView();

                    // A freshly loaded list is saved right back through the manager.
                    Radio248772.this.savePlaylist();

                    // When the service was on this list or had none, it is handed the new object
                    // so both share it.
                    if (wasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        AudioService.PlayerState state = audioService.getPlayerState();

                        if (state == AudioService.PlayerState.Paused)
                        {
                            if (blinkController != null)
                                blinkController.start();
                        }
                    }
                }
            }
            else if ("com.pritafen.japanesemeditationmusic.Radio248772.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be loaded, so the resources are expanded from scratch.
                expandPlaylist();
            }
            else if ("com.pritafen.japanesemeditationmusic.Radio248772.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.pritafen.japanesemeditationmusic.Radio248772.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                final boolean wasPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                shuffleMode = getPlaylistMode();
                repeatMode = Playlist.RepeatMode.OFF;

                Playlist loaded = Radio248772_PlaylistManager.getCurrentPlaylist();

                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    Radio248772.this.syncWithServicePlaylist(playlist);

                    Radio248772.this.refreshPlaylistView();

                    if (wasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner is hidden even when the manager has no current playlist.
                Radio248772.this.hideRefreshSpinner();
            }
            else if ("com.pritafen.japanesemeditationmusic.Radio248772.PlaylistManager.broadcast.ERROR".equals(action))
            {
                status = null;

                String statusName = intent.getStringExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.STATUS");

                if (statusName != null)
                {
                    status = PlaylistStatus.valueOf(statusName);
                }

                // Only an ERROR_EXPANDING status hides the spinner; other statuses are ignored.
                if (status != null)
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            Radio248772.this.hideRefreshSpinner();
                        default:
                            break;
                    }
            }
        }
    }

    /**
     * Background task that reconciles cache records with files on disk and with the player, then
     * redraws the list when anything changed; all data goes through the activity field, which must
     * be set before execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio248772 activity;

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean needUpdate = false;

            if (this.activity.playlist != null && this.activity.cacheService != null)
            {
                boolean cacheOn = NetworkState.isCacheEnabled();
                boolean queueOn = NetworkState.isAutoDownloadEnabled();

                if (this.activity.audioService != null)
                {
                    boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // For another list the empty item is used, so no row counts as current.
                    AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    boolean isPlaying = false;

                    // The loop checks for cancellation on each item so onStop can end it early.
                    for (int ii = 0; ii < count && !this.isCancelled(); ++ii)
                    {
                        AudioItem item = this.activity.playlist.getItem(ii);

                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            boolean hasFile;

                            if (this.activity.cacheService.containsItem(uri))
                            {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);

                                if (cacheItem.downloaded)
                                {
                                    // A downloaded record whose file is missing, or any record
                                    // while caching is off, loses its downloaded flag.
                                    hasFile = cacheOn && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 ? new File(this.activity.cacheService.getCachedFilePath(cacheItem.fileName)).exists() : false;

                                    if (!hasFile)
                                    {
                                        this.activity.cacheService.setItemDownloaded(uri, false);
                                        needUpdate = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    hasFile = cacheOn && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 ? new File(this.activity.cacheService.getCachedFilePath(cacheItem.fileName)).exists() : false;

                                    if (hasFile)
                                    {
                                        this.activity.cacheService.setItemDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    needUpdate = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued items start downloading only when auto-download is
                                // enabled, and never for live streams.
                                if (queueOn && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.source.isLiveStream())
                                        this.activity.cacheService.download(item.uri);
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    if (!samePlaylist || !isCurrent)
                                    {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        needUpdate = true;
                                    }
                                }
                            }

                            // The current row mirrors the service: STREAMING or PLAYING while
                            // playing, PAUSED while paused, and nothing otherwise.
                            if (samePlaylist && isCurrent)
                            {
                                isPlaying = this.activity.audioService.isPlaying();

                                if (isPlaying)
                                {
                                    CacheItem.CacheState newState;

                                    if (this.activity.audioService.isStreaming())
                                    {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }

                                    this.activity.cacheService.setItemStatus(uri, newState);
                                    needUpdate = true;
                                }
                                else
                                {
                                    isPlaying = this.activity.audioService.isPaused();

                                    if (isPlaying)
                                    {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                        needUpdate = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the file checks run, and no playing marks are
                    // touched.
                    int count = this.activity.playlist.size();

                    for (int ii = 0; ii < count && !this.isCancelled(); ++ii)
                    {
                        AudioItem item = this.activity.playlist.getItem(ii);

                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean hasFile;

                            if (this.activity.cacheService.containsItem(uri))
                            {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);

                                if (cacheItem.downloaded)
                                {
                                    hasFile = cacheOn && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 ? new File(this.activity.cacheService.getCachedFilePath(cacheItem.fileName)).exists() : false;

                                    if (!hasFile)
                                    {
                                        this.activity.cacheService.setItemDownloaded(uri, false);
                                        needUpdate = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    hasFile = cacheOn && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 ? new File(this.activity.cacheService.getCachedFilePath(cacheItem.fileName)).exists() : false;

                                    if (hasFile)
                                    {
                                        this.activity.cacheService.setItemDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    needUpdate = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null)
            {
                AudioCacheService cacheService = this.activity.cacheService;
            }

            return needUpdate;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            boolean needUpdate = (Boolean)result;

            // The list redraws only when something changed and the task was not cancelled.
            if (!this.isCancelled() && needUpdate && this.activity.recyclerView != null)
            {
                RecyclerView.Adapter recyclerViewAdapter = this.activity.recyclerView.getAdapter();

                if (recyclerViewAdapter != null)
                {
                    recyclerViewAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}
