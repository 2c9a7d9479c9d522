/*
 * Shows one radio playlist as a list and drives a bound audio service with play, pause, stop,
 * previous, next, shuffle and repeat, plus per-track info, share, ringtone and cache actions. The
 * playlist is either built at once from resource arrays or loaded, expanded and saved by a
 * playlist manager service. That service passes the list through a static slot and answers with
 * local broadcasts. onStart binds the audio service and registers three receivers, and onStop
 * saves, unbinds and unregisters, so updates reach the UI only in between. Auto play needs both
 * the playlist and the service, and whichever of the connection callback and refreshPlaylistView
 * sees both first consumes the flags.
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
 * The list adapter reports row taps through onItemClick and builds row menus through
 * onCreateItemContextMenu. The chosen menu entry comes back to onContextItemSelected with its
 * group id as the action and its item id as the row position. Control bar buttons are routed to
 * onClick by view id, and toolbar items to onOptionsItemSelected.
 */
public class Radio248769 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * under the "material" key.
     */
    private static AndromoActivity.ParentChecker parentFeatureChecker = new AndromoActivity.ParentChecker();
    private int toolbarSwatchColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * under StatusText and restored in onCreate. The Stopped and now-playing handlers compare it
     * with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it keeps its last value after an
     * unbind or a disconnect. Every use checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Set when the cache connection connects. Download, delete and restart actions call it
     * directly when it is set, and otherwise send an equivalent intent to AudioCacheService.
     * Cancelling a download has no intent fallback.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Texts shown by the track info dialog (id 2). showTrackInfo fills them and onPrepareDialog
     * copies them into the dialog views, hiding each empty section. onSaveInstanceState and
     * onCreate carry them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
	/**
	 * Item whose info is being fetched while the progress dialog (id 3) shows. It is saved as
	 * GettingTrackInfo, so a recreated activity still counts the fetch as pending. showTrackInfo
	 * and progress cancellation clear it.
	 */
	AudioItem pendingTrackInfoItem;
    /**
     * The running fetch started by onPrepareDialog for id 3; cancelling the progress dialog or
     * destroying the activity cancels it.
     */
    AudioInfoTask trackInfoTask;
    /**
     * hasNewHtml treats a uri equal to this value as having no stream metadata worth fetching. It
     * is saved under LastBad7Html and restored in onCreate.
     */
    volatile String lastBadHtml;
    /**
     * Whether the resource arrays describe a playlist that must go through the manager. It decides
     * whether onRestart reloads or re-expands and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh creation that was not launched from a notification. It is cleared once
     * an auto play attempt is made, whether or not playback actually started.
     */
    private boolean autoPlayOnStart;
    private boolean retaining;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner is requested before the refresh menu item exists.
     * onCreateOptionsMenu replays the request once the item is found, and hideRefreshAction clears
     * it.
     */
    private boolean progressStartPending;
    /**
     * When false, onCreateOptionsMenu removes the refresh item, and no spinner can be shown.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is open. Its OK and cancel handlers clear it, and onCreate
     * restores it from the bundle.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AdController cacheSession;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
    /**
     * -1 means not yet set; onCreate replaces it with the app default color, and the share
     * fallback passes it when looking up the station name.
     */
    int accentColor = -1;
    /**
     * Permission request type (1 ringtone, 2 notification, 3 alarm) and row position, kept while a
     * permission prompt or the write-settings screen is open. -1 in either means nothing is
     * pending, and every deny, cancel or result path resets both.
     */
    private int pendingPermRequest = -1;
    private int pendingPermTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
    private int textColor = 0xdfffffff;
    private int textColorSecondary = 0xdfffffff;
    /**
     * serviceBound follows the connection callbacks, while bindRequested is set as soon as
     * bindService is called. onStart binds only when both are false, which prevents a second bind
     * while one is in flight. onStop unbinds when either is true, so a bind that has not connected
     * yet is also undone.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Next visibility the blink runnable applies to the time label; it flips on each run.
     */
    private boolean blinkVisible = false;
    /**
     * Created during construction with the main looper, so posted runnables, such as those that
     * show the info dialog, run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Row to play once the playlist and the service are both ready, read from the AutoPlayTrack
     * launch extra; -1 means none. It takes precedence over autoPlayOnStart.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service hands itself out through the binder's reference. audioService may still
            // end up null, which the checks below allow for.
            ServiceBinder bs = (ServiceBinder)service;
            audioService = (AudioService)bs.serviceReference.get();
            serviceBound = true;
            // Title, time and buttons are refreshed from the service before the playlist is
            // reconciled.
            syncPlaybackUi();
            // A service already paused on this playlist gets the blinking time label right away,
            // without waiting for a state broadcast.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }
            // Reconciles playlists. A service with no playlist or an empty one adopts this one. A
            // service holding the same playlist keeps it, and this activity switches to the
            // service's instance so current index and player state match, then rebinds the
            // adapter. A service on another playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist == null || newPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
					audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(newPlaylist)) {
                    playlist = newPlaylist;
                    audioService.playerType = 3;
					audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (null!=adapter) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // Auto play may start only when the service is stopped, or paused on a different
                // playlist. For example, paused on another list while this list is shown gives
                // true; playing anything, or paused on this list, gives false.
                boolean canStart = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // The flags are cleared even when canStart is false, so a later reconnect does not
                // retry. autoPlayTrack wins over autoPlayOnStart and clears both.
                if (autoPlayTrack >= 0) {
                    if (canStart) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canStart) {
                        playTrackAt(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder bs = (ServiceBinder)service;
            cacheService = (AudioCacheService)bs.serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            // The service is first pointed at the shared cache file, and only then is
            // mergeAndDelete given the activity-specific cache file name.
            cacheService.mergeAndDelete("Radio248769_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Its runnable alternates the time label between visible and invisible on each run, and does
     * nothing until the label has been found. start is called when playback pauses; stop is called
     * on preparing, playing and stopped, each time leaving the label visible.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position into the seek bar, when one is known, and into the time label. It
     * reposts itself after 1000 ms only while the service reports playing, so the loop ends by
     * itself after a pause or stop. syncPlaybackUi starts it and onStop removes it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            int seekPos;
            if (audioService != null) {
                if (seekBar != null) {
                    seekPos = audioService.getPosition();
                    // -1 from getPosition means no position, so the label shows 0:00.
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
						setTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
						setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekPos = audioService.getPosition();
                    if (seekPos != -1) {
						setTimeText(TimeFormatter.format(seekPos));
                    } else {
						setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text. Example: title "Rain", album "Calm", no artist, date "2001" gives
     * "Rain (Calm, 2001)". Remote items add a space and the URL. An item with no title falls back
     * to its URL. Any text goes through the listening_to format.
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlaying = "";
        if (null!=item && null!=item.title && item.title.length()>0) {
            String name = item.title;
            String album = item.album;
            String artist = item.artist;
            String date = item.year;
            boolean hasAlbum = (album != null && album.length()>0);
            boolean hasArtist = (artist != null && artist.length()>0);
            boolean hasDate = (date != null && date.length()>0);
            // More cases: only an artist "Aoi" gives "Rain (Aoi)"; an album and an artist without
            // a date give "Rain (Calm, Aoi)"; with none of the three the title stands alone.
            if (hasAlbum || hasArtist || hasDate) {
                nowPlaying = item.title + " (";
                if (hasAlbum) {
                    nowPlaying += album;
                    if (hasArtist) {
                        nowPlaying += ", " + artist;
                    }
                    if (hasDate) {
                        nowPlaying += ", " + date;
                    }
                } else if (hasArtist) {
                    nowPlaying += artist;
                    if (hasDate) {
                        nowPlaying += ", " + date;
                    }
                } else if (hasDate) {
                    nowPlaying += date;
                }
                nowPlaying += ")";
            } else {
                nowPlaying = name;
            }
            if (item.isRemote()) {
                if (nowPlaying.length()>0) {
                    nowPlaying += " ";
                }
                nowPlaying += item.uri;
            }
        } else if (null!=item && null!=item.uri && item.uri.length()>0) {
            nowPlaying = item.uri;
        }
        // An empty result comes back unformatted, so callers can test its length and substitute
        // the station name.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : nowPlaying;
    }

    /**
     * Runs the ringtone action for a row once storage write permission is held. The pending pair
     * is stored first because a prompt answers later in onRequestPermissionsResult, which reads
     * pendingPermTrack. The request type also serves as the permission request code, so result
     * codes 1, 2 and 3 line up with it.
     */
    private void setRingtoneWithPermission(int requestType, int itemIndex) {
        pendingPermRequest = requestType;
        pendingPermTrack = itemIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, an explanation dialog comes first. Its OK asks for the
            // permission, while its cancel button or a dismissal clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio248769.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermRequest);
                                        break;
                                    default:
                                        pendingPermRequest = -1;
                                        pendingPermTrack = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermRequest = -1;
                                pendingPermTrack = -1;
                            }
                        });
            } else {
                // No rationale due: the system prompt is shown directly, and the pair stays
                // pending until the result arrives.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // Already granted: request types 1, 2 and 3 map to ringtone types 1, 2 and 4, the
            // values getRingtoneTypeName accepts. The pending pair is cleared at once.
            switch (requestType) {
                case 1:
                    setRingtoneFromItem(itemIndex, 1);
                    break;
                case 2:
                    setRingtoneFromItem(itemIndex, 2);
                    break;
                case 3:
                    setRingtoneFromItem(itemIndex, 4);
                    break;
            }
            pendingPermRequest = -1;
            pendingPermTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAge as
     * milliseconds. The reply comes as a PLAYLIST_LOADED broadcast, which installs the list, or
     * PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.pritafen.japanesemeditationmusic.Radio248769.PlaylistManager.action.LOAD", null,
                this, Radio248769_PlaylistManager.class);
        intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.FILENAME", "Radio248769_playlist.json");
        intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Shows the info dialog for an item, either with fetched metadata or with empty metadata. Task
     * and pending item are cleared at once, so a save that happens before the posted runnable runs
     * no longer records the fetch as pending.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (null!=handler) {
            // The progress dialog is removed and the text fields are set before dialog 2 is shown.
            // That order matters because showDialog calls onPrepareDialog, which reads those
            // fields.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    // empty() is compared by identity. Only real metadata adds the current song
                    // and the listener lines.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        // With a song title, the dialog title gets two line separators and then
                        // the song. Example: item "Calm FM" and song "Rain" give "Calm FM", a
                        // blank line, then "Rain".
                        String newline = System.getProperty("line.separator");
                        String metaTitle = metadata.getSongTitle();
                        if (metaTitle.length()>0) {
                            trackInfoTitle = item.title + newline + newline + metaTitle;
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Any nonzero online value selects the online status text. The section
                        // then lists current and unique listeners, peak, maximum and bitrate, one
                        // per line, with no separator after the last.
                        String status = getString(metadata.online != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        shoutcast = status + newline;
                        shoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline;
                        shoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline;
                        shoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline;
                        shoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are emptied so onPrepareDialog hides those rows, and
                    // the scroll position resets to the top for the new text.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to this activity's playlist and to the service's playlist, which can
     * be a different instance. It then stores the mode under PLAYLIST_MODE, the value getPlayMode
     * reads first. commit writes synchronously, so the next getPlayMode already sees it. Menu
     * paths pass a null message and show no toast.
     */
    private void setPlayMode(Playlist.ShuffleMode playMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = playMode;
        }
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = playMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", playMode.name());
                e.commit();
            }
        }
        if (message!=null && message.length()>0) {
            showToast(message);
        }
    }

    /**
     * Same pattern for repeat: the service gets it through setRepeatMode, the playlist field
     * directly, and the name is stored under REPEAT_MODE. Only a non-empty message shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService!=null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist!=null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs!=null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e!=null) {
                e.putString("REPEAT_MODE", repeatMode.name());
                e.commit();
            }
        }
        if (message!=null && message.length()>0) {
            showToast(message);
        }
    }

    /**
     * The same click listener serves OK and Cancel, so callers tell them apart by the which
     * argument. The cancel listener covers back presses and taps outside the dialog.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Pause shows only when the service plays and its playlist is this one; in every other case
     * play shows. Buttons are looked up lazily because they live in the inflated control stub.
     */
    private void updatePlayButtons(boolean isPlaying) {
		final boolean play = isPlaying && isPlayingThisPlaylist();

		if (null==playButton) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (null!=playButton) {
			if (play) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (null==pauseButton) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (null!=pauseButton) {
			if (play) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

    /**
     * True for any non-null uri that differs from lastBadHtml; with lastBadHtml null, every
     * non-null uri counts as new. onPrepareDialog uses it to choose between fetching stream
     * metadata and opening the dialog with empty metadata.
     */
    private boolean hasNewHtml(String html) {
        return (html!=null && !html.equals(lastBadHtml));
    }

    /**
     * After an explanation dialog, OK opens the system write-settings screen for this package with
     * request code 50, and onActivityResult picks up the stored pending pair on return. Any other
     * button, or a cancel, clears the pair.
     */
    private void requestWriteSettings(int requestType, int itemIndex) {
        pendingPermRequest = requestType;
        pendingPermTrack = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.pritafen.japanesemeditationmusic"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermRequest = -1;
                        pendingPermTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermRequest = -1;
                pendingPermTrack = -1;
            }
        });
    }

    // Hands the newly loaded playlist to the audio service, keeping the service's current track selected.
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without both a service and a new playlist. A service with no playlist of
        // its own receives the new one directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // Both callers assign the new list to the playlist field first, so this compares
                // the service list with the new one. When they are neither equal nor the same
                // playlist, the service is playing something else and is left untouched.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it points at the service's current
                    // item. Otherwise that item is looked up in the new list, first by item and
                    // then by uri. Example: service index 3 but the current item now sits at 5 in
                    // the new list gives 5. An invalid result such as -1 leaves the new list's own
                    // index.
                    int newPlaylistIndex = servicePlaylist.getCurrentIndex();
                    if (newPlaylistIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newPlaylistIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newPlaylistIndex = newPlaylist.indexOf(currentItem);
                            if (newPlaylistIndex == -1) {
                                newPlaylistIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            newPlaylistIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newPlaylistIndex)) {
                        newPlaylist.setCurrentIndex(newPlaylistIndex);
                    }
                }
                // The new list takes over the service's player state before it replaces the
                // service's playlist.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * One Toast is created lazily and reused, with its text replaced on each call. Null or empty
     * messages show nothing.
     */
    private void showToast(String message) {
        if (null!=message && message.length() > 0) {
            if (null==toast) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (null!=toast) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Colors the play, pause and stop icons and the title and time text. colorId -1 means the
     * toolbar theme's primary color is used; if no toolbar theme resolves, textColor keeps its
     * previous value. The secondary color is then derived from textColor under the same theme.
     */
    private void applyToolbarColors(int colorId) {
        ImageView imageView;
        TextView t;

        if (colorId==-1) {
            // Get toolbar color for the given theme...
            int theme = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
            if ( theme != 0 ) {
                Context toolbarContext = ThemeAttrs.getThemedContext(this, theme);
                colorId = ThemeAttrs.getPrimaryColor(toolbarContext);
                textColor = colorId;
            }
        } else {
            textColor = colorId;
        }

        // Get the corresponding secondary color...
        textColorSecondary = textColor;
        int theme = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
        if ( theme != 0 ) {
            Context toolbarContext = ThemeAttrs.getThemedContext(this, theme);
            textColorSecondary = ThemeAttrs.getSecondaryColor(toolbarContext, textColor);
        }

        imageView = (ImageView)findViewById(R.id.play);
        if (null!=imageView) {
            // SRC_IN keeps each icon's shape and fills it with the chosen color.
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (null!=imageView) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        t = (TextView)findViewById(R.id.track_title);
        if (null!=t) {
            t.setTextColor(textColor);
        }
        t = (TextView)findViewById(R.id.time_current);
        if (null!=t) {
            t.setTextColor(textColor);
        }
        imageView = (ImageView)findViewById(R.id.stop);
        if (null!=imageView) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order, mounted external storage, a loaded playlist, a valid row with an item, a
     * non-live source, and a phone radio for type 1; each failure ends with a long toast. type
     * must be 1, 2 or 4, since getRingtoneTypeName throws for any other value. On success
     * SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setRingtoneFromItem(int itemIndex, int type) {
        if (isStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (!item.source.isLiveStream()) {
                        if (type != 1 || hasPhone()) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.pritafen.japanesemeditationmusic.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.pritafen.japanesemeditationmusic.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.pritafen.japanesemeditationmusic.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the label up lazily; onStop keeps it, so the first view found is reused afterwards.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Plays a row by adapter position. The playlist's current index moves first, then the item is
     * read through the adapter, which must be attached to recyclerView. With no item or no service
     * nothing is sent, though the index has already moved.
     */
    private void playTrackAt(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (null!=adapter) {
            item = (AudioItem)adapter.getItem(track);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            // The play intent carries the row index. trackTitleView is cleared because
            // syncPlaybackUi refreshes the title only when that view is null. When unbound, the
            // same intent is used for binding, and the connection callback then syncs the UI.
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.pritafen.japanesemeditationmusic.extra.TRACK_INDEX", track);
            startService(intent);
            trackTitleView = null;
            if (serviceBound) {
                syncPlaybackUi();
            } else {
                bindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * statusText keeps the text even when no title view is found, so it can still be saved and
     * compared.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Maps ringtone types 1, 2 and 4 to display names for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int nameId;
        switch (type) {
            case 1:
                nameId = R.string.ringtone;
                break;
            case 2:
                nameId = R.string.notification_sound;
                break;
            case 4:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventName() {
        String name = "Radio".toLowerCase();
        return name + "_event";
    }

    /**
     * Starts a fresh expansion. A playlist built from only a name, modes and id is parked in the
     * manager's static slot. The EXPAND intent then names the resource arrays and asks for a save
     * afterwards. The refresh spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pritafen.japanesemeditationmusic.Radio248769.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio248769_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Radio248769/radio_playlist_6";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getPlayMode();
        // Repeat is always OFF for expanded lists, while shuffle comes from getPlayMode.
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio248769_PlaylistManager.setLastPlaylist(builder.build());
        intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.FILES_RES_ID", R.array.Radio248769_track_files);
        intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio248769_track_titles);
        intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio248769_track_descriptions);
        intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio248769_track_types);
        intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.FILENAME", "Radio248769_playlist.json");
        intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Puts the playlist field into the list, creating the adapter on first use and swapping the
     * list afterwards, then restores the saved scroll row. With both playlist and service present
     * it may auto play. Without the service, the flags stay set for onServiceConnected.
     */
    private void refreshPlaylistView() {
        boolean playAfterLoading = false;
		if (null==recyclerView) {
			return;
		}
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio248769));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (null!=adapter) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist != null && audioService!=null) {
            if (autoPlayTrack >= 0) {
                playAfterLoading = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only if the service is stopped, or is paused on a different
                // playlist. A paused session of this same playlist is left paused rather than
                // restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !playAfterLoading)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                playAfterLoading = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playAfterLoading)) {
                    playTrackAt(0);
                }
            } else {
                // No auto play is pending, so there are no flags to clear.
                return;
            }
            // Reached after either auto play branch, whether or not playback started.
            autoPlayOnStart = false;
        }
    }

    /**
     * Named preferences file holding the PLAYLIST_MODE and REPEAT_MODE values written by
     * setPlayMode and setRepeatMode.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.pritafen.japanesemeditationmusic.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Resolution order: stored PLAYLIST_MODE, then the playlist field, then the service, then
     * SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlayMode() {
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode playMode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (playMode == null) {
            if (playlist != null) {
                playMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playMode = audioService.getShuffleMode();
            } else {
                playMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playMode;
    }

    /**
     * Reads listIndex from this activity's private preferences, 0 when absent, as written by
     * saveListState.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int positionIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(positionIndex);
            }
        }
    }

    /**
     * Called from onPause and before a refresh. It stores the first fully visible row, or 0 when
     * none is fully visible. It also stores the playlist's player state name and current index.
     */
    private void saveListState() {
        if (layoutManager!=null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor!=null) {
                    editor.putInt("listIndex", index);
                    if (playlist!=null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service is known, a playlist is loaded, and the service's playlist
     * isSamePlaylist this one. Most UI updates from the service are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Writing system settings needs Settings.System.canWrite from API 23; earlier versions count
     * it as always allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Only PHONE_TYPE_NONE counts as no phone; a missing TelephonyManager is treated as having
     * one.
     */
    private boolean hasPhone() {
        boolean hasPhone = true;
        TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telMgr != null) {
            int simState = telMgr.getPhoneType();
            switch (simState) {
                case TelephonyManager.PHONE_TYPE_NONE:
                    hasPhone = false;
                    break;
            }
        }
        return hasPhone;
    }

    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * With the menu item present, its action view becomes the progress layout. Otherwise the
     * request is remembered and replayed by onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean refresh = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refresh = false;
        }
        progressStartPending = refresh;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressStartPending = false;
    }

    /**
     * Pulls title, time and button state from the service, only while it plays this playlist.
     */
    private void syncPlaybackUi() {
        if (audioService!=null && isPlayingThisPlaylist()) {
			int seekPos;

            if (audioService.hasTrack()) {
                // The title is set only when trackTitleView is null. That holds before the first
                // lookup and after onStop or playTrackAt clear it.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                seekPos = audioService.getPosition();
                if (seekPos != -1) {
					setTimeText(TimeFormatter.format(seekPos));
                } else {
					setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeCurrentView!=null) {
                        // Removing before posting keeps a single progress loop running, however
                        // often this is called.
                        timeCurrentView.removeCallbacks(progressRunnable);
                        timeCurrentView.postDelayed(progressRunnable, 1000L);
                    }
                }
            } else {
				setTimeText("0:00");
            }
			updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is parked in the manager's static slot before the SAVE intent goes out, since
     * the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pritafen.japanesemeditationmusic.Radio248769.PlaylistManager.action.SAVE", null,
                this, Radio248769_PlaylistManager.class);
        intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.FILENAME", "Radio248769_playlist.json");
        Radio248769_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions are ignored; any other row starts playing at once.
     */
    @Override
    public void onItemClick(int positionIndex) {
        if (positionIndex >= 0) {
            playTrackAt(positionIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Menu entries encode the action as group id (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and the row as item id, which onContextItemSelected decodes. Each action appears only
     * when its allowed flag is set, and ringtone also needs a phone radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist!=null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                // A row without an item gets a generic header but still the permitted actions.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed) {
                if (hasPhone()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio248769_activity_title);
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

	@Override
    protected boolean isParentReachable() {
        return parentFeatureChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen. If writing is now allowed and
     * a request is pending, setRingtoneWithPermission runs again, which may still prompt for
     * storage permission. Otherwise the pending pair is cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermRequest!=-1 && pendingPermTrack!=-1) {
                    setRingtoneWithPermission(pendingPermRequest, pendingPermTrack);
                }
            } else {
                pendingPermRequest = -1;
                pendingPermTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v!=null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands this playlist to the service and asks it to play the playlist's
                // current index, or 0 with no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int currentIndex = 0;
                    if (playlist != null) {
                        currentIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.pritafen.japanesemeditationmusic.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.pritafen.japanesemeditationmusic.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id==R.id.pause) {
				if (audioService!=null) {
					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (id==R.id.stop) {
				if (audioService!=null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (id==R.id.prev) {
                // Previous and next go through the service only when it plays this playlist.
                // Otherwise only the local playlist cursor moves and the list redraws, with no
                // playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist!=null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null!=adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id==R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist!=null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null!=adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id==R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, judged on the resolved mode, so
                // a stored preference counts even when the playlist says otherwise.
                if (getPlayMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlayMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlayMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id==R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. A missing playlist
                // or a null mode counts as OFF.
                Playlist.RepeatMode currentMode = Playlist.RepeatMode.OFF;
                if (playlist != null && playlist.repeatMode != null) {
                    currentMode = playlist.repeatMode;
                }
                switch (currentMode) {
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
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        // The item id is the row and the group id is the action. Item id -1 goes to the
        // superclass. Every handled group returns true, even when a check stops it from doing
        // anything.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem track;
        intent = null;
        switch (item.getGroupId()) {
            case 6:
                if (playlist != null) {
                    track = playlist.getItem(position);
                    if (track != null) {
                        pendingTrackInfoItem = track;
                        showDialog(3);
                    }
                }
                break;
            // Ringtone, notification and alarm re-check their allowed flag. When settings may be
            // written they take the storage permission path; otherwise they first send the user to
            // the write-settings screen. Both paths store the pending pair.
            case 1:
                if (!ringtoneAllowed) {
                    break;
                }
                if (canWriteSettings()) {
                    setRingtoneWithPermission(1, position);
                } else {
                    requestWriteSettings(1, position);
                }
                break;
            case 2:
                if (!notificationAllowed) {
                    break;
                }
                if (canWriteSettings()) {
                    setRingtoneWithPermission(2, position);
                } else {
                    requestWriteSettings(2, position);
                }
                break;
            case 3:
                if (!alarmAllowed) {
                    break;
                }
                if (canWriteSettings()) {
                    setRingtoneWithPermission(3, position);
                } else {
                    requestWriteSettings(3, position);
                }
                break;
            case 4:
                if (!shareAllowed) {
                    break;
                }
                if (playlist != null) {
                    track = playlist.getItem(position);
                    if (null != track) {
                        // Share uses formatNowPlaying for the row and falls back to the station
                        // name when that returns empty.
                        String nowPlaying = formatNowPlaying(track);
                        if (nowPlaying.length() == 0) {
                            nowPlaying = getString(R.string.listening_to, AppUtils.getStationName(this, accentColor));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
                break;
            // Download, then play. The play intent is wrapped in a PendingIntent and given to the
            // cache service, or, when none is set, to a DOWNLOAD intent with AUTOPLAY set. Only
            // downloadable, non-live items qualify.
            case 11:
                {
                    if (null!=playlist) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2!=null && item2.isDownloadable() && !item2.source.isLiveStream()) {
                            // Both PendingIntents get fresh request codes. Without FLAG_UPDATE_CURRENT a matching
                            // PendingIntent (same code and an intent equal apart from extras)
                            // would be reused with its old extras, so a new code makes this
                            // track's index and title the ones delivered.
                            int requestCode = RequestCodes.next();
                            String trackTitle = item2.title;
                            Intent playIntent = new Intent("com.pritafen.japanesemeditationmusic.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.pritafen.japanesemeditationmusic.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.pritafen.japanesemeditationmusic.extra.PLAYER_TYPE", 3);
                            if (playlist!=null) {
                                playIntent.putExtra("com.pritafen.japanesemeditationmusic.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.pritafen.japanesemeditationmusic.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio248769_PlaylistManager.getActionPrefix());
                            if (trackTitle!=null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.pritafen.japanesemeditationmusic.extra.TITLE", trackTitle);
                            }
                            // A second PendingIntent, for loading the saved playlist file, travels
                            // inside the play intent.
                            Intent loadIntent = Radio248769_PlaylistManager.createLoadIntent(this, "Radio248769_playlist.json");
                            playIntent.putExtra("com.pritafen.japanesemeditationmusic.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                            PendingIntent piOut = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                            if (null!=piOut) {
                                if (cacheService!=null) {
                                    cacheService.startDownload(item2.uri, false, true, piOut);
                                } else {
                                    Intent intent1 = new Intent("com.pritafen.japanesemeditationmusic.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent1.putExtra("com.pritafen.japanesemeditationmusic.extra.FROM_URI", item2.uri);
                                    intent1.putExtra("com.pritafen.japanesemeditationmusic.extra.AUTOPLAY", true);
                                    intent1.putExtra("com.pritafen.japanesemeditationmusic.extra.AUTOPLAY_INTENT", piOut);
                                    startService(intent1);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
            // Download only, without autoplay, directly or by intent, again only for downloadable
            // non-live items.
            case 12:
                {
                    if (playlist!=null) {
                        AudioItem item3 = playlist.getItem(position);
                        if (item3!=null && item3.isDownloadable() && !item3.source.isLiveStream()) {
                            if (cacheService==null) {
                                Intent downloadIntent = new Intent("com.pritafen.japanesemeditationmusic.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.pritafen.japanesemeditationmusic.extra.FROM_URI", item3.uri);
                                downloadIntent.putExtra("com.pritafen.japanesemeditationmusic.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                cacheService.download(item3.uri);
                            }
                        }
                    }
                    break;
                }
            // Cancelling needs a cache service; there is no intent fallback.
            case 13:
                if (playlist!=null && cacheService!=null) {
                    AudioItem item4 = playlist.getItem(position);
                    if (item4!=null) {
                        cacheService.cancelDownload(item4.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the service plays this list and isCurrentIndex allows
                // that row.
                if (audioService!=null && playlist!=null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Stop follows the same rule as pause in group 16.
            case 17:
                if (audioService!=null && playlist!=null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Restart. For the current row of this list, the service seeks to 0 and the cached
            // progress resets. For other rows only the cached progress resets, which needs the
            // cache service. The list redraws only when something was reset.
            case 18:
                if (audioService!=null && playlist!=null) {
                    boolean isPlayingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean restart = false;
                    if (isPlayingThisList && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService!=null) {
                            String source = playlist.getUri(position);
                            cacheService.setItemProgress(source, 0);
                        }
                        restart = true;
                    } else if (cacheService!=null) {
                        String source2 = playlist.getUri(position);
                        cacheService.setItemProgress(source2, 0);
                        restart = true;
                    }
                    if (restart) {
                        RecyclerView.Adapter adapter2 = recyclerView.getAdapter();
                        if (adapter2!=null) {
                            adapter2.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file, directly or by a DELETE intent.
            case 19:
                if (playlist!=null) {
                    AudioItem item4 = playlist.getItem(position);
                    if (item4!=null) {
                        if (cacheService==null) {
                            Intent deleteIntent = new Intent("com.pritafen.japanesemeditationmusic.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.pritafen.japanesemeditationmusic.extra.FROM_URI", item4.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCachedFile(item4.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

	/**
	 * Background pass that reconciles each playlist item with its cache record and returns whether
	 * any record changed; onPostExecute then redraws the list unless cancelled. owner must be set
	 * before execute, since it is used without a null check. The loops stop early once the task is
	 * cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio248769 owner;

		@Override
		protected Object doInBackground(Object... arg0) {
			boolean changed = false;
			// Needs a playlist and a cache service; otherwise it returns false.
			if (owner.playlist!=null && owner.cacheService!=null) {
                boolean useCache = NetworkState.isCacheEnabled();
                boolean autoDownload = NetworkState.isAutoDownloadEnabled();

				// With a service, play state is synced as well. Without one, only the downloaded
				// records are checked against files.
				if (owner.audioService != null) {
					boolean isPlaying = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					// isCurrentTrack only matters when isPlaying is true, so a placeholder item
					// stands in when the service plays another list.
					AudioItem currentItem = (isPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty());
					final int size = owner.playlist.size();
					for (int i=0; i<size && !isCancelled(); ++i) {
						AudioItem item = owner.playlist.getItem(i);
						if (null==item) continue;
						String id = item.uri;
						boolean isCurrentTrack = item.isSameAs(currentItem);
						if (owner.cacheService.containsItem(id)) {
							CacheItem cacheItem = owner.cacheService.getCacheItem(id);
							// A record marked downloaded whose file is missing, or any such record
							// while caching is off, loses the flag. Example: a file name is set
							// but the file was deleted, which gives setItemDownloaded false and
							// changed true.
							if (cacheItem.downloaded) {
                                boolean foundInCache = false;
                                if (useCache && owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length()>0) {
                                    File file = new File(owner.cacheService.getCachedFilePath(cacheItem.fileName));
                                    foundInCache = file.exists();
                                }
                                if (!foundInCache) {
                                    owner.cacheService.setItemDownloaded(id, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A DOWNLOADED state without the flag is settled either way: the
                                // flag is set when the file exists, and otherwise the state resets
                                // to NONE. Both outcomes count as a change.
                                boolean foundInCache = false;
                                if (useCache && owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length()>0) {
                                    File file = new File(owner.cacheService.getCachedFilePath(cacheItem.fileName));
                                    foundInCache = file.exists();
                                }
                                if (foundInCache) {
                                    owner.cacheService.setItemDownloaded(id, true);
								} else {
                                    owner.cacheService.setItemStatus(id, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// Queued records start downloading when auto download is on, for
							// downloadable non-live items only.
							if (autoDownload && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.source.isLiveStream()) {
                                    owner.cacheService.download(item.uri);
								}
							} else if ((state==CacheItem.CacheState.PLAYING || state==CacheItem.CacheState.STREAMING) && (!isPlaying || !isCurrentTrack)) {
                                // A record still showing PLAYING or STREAMING for a track that is
                                // not currently playing is set to STOPPED.
                                owner.cacheService.setItemStatus(id, CacheItem.CacheState.STOPPED);
                                changed = true;
							}
						}
						// The current track of this list gets STREAMING or PLAYING while the
						// service plays, PAUSED while it is paused, and nothing otherwise.
						CacheItem.CacheState status = null;
                        if (isPlaying && isCurrentTrack) {
							if (owner.audioService.isPlaying()) {
                                status = owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								owner.cacheService.setItemStatus(id, status);
								changed = true;
							} else if (owner.audioService.isPaused()) {
								status = CacheItem.CacheState.PAUSED;
								owner.cacheService.setItemStatus(id, status);
								changed = true;
							}
						}
					}
				} else {
					int size = owner.playlist.size();
					for (int i=0; i<size && !isCancelled(); ++i) {
						AudioItem item = owner.playlist.getItem(i);
						if (item!=null) {
							String id = item.uri;
							if (owner.cacheService.containsItem(id)) {
								CacheItem cacheItem = owner.cacheService.getCacheItem(id);
								if (cacheItem.downloaded) {
                                    boolean foundInCache = false;
                                    if (useCache && owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length()>0) {
                                        File file = new File(owner.cacheService.getCachedFilePath(cacheItem.fileName));
                                        foundInCache = file.exists();
                                    }
									if (!foundInCache) {
										changed = true;
                                        owner.cacheService.setItemDownloaded(id, false);
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									changed = true;
                                    boolean foundInCache = false;
                                    if (useCache && owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length()>0) {
                                        File file = new File(owner.cacheService.getCachedFilePath(cacheItem.fileName));
                                        foundInCache = file.exists();
                                    }
                                    if (foundInCache) {
                                        owner.cacheService.setItemDownloaded(id, true);
									} else {
                                        owner.cacheService.setItemStatus(id, CacheItem.CacheState.NONE);
									}
								}
							}
						}
					}
				}
			} else if (owner.playlist != null) {
				AudioCacheService service = owner.cacheService;
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected void onCancelled() {
		}

		/**
		 * Redraws the list only when the pass changed something and was not cancelled.
		 */
		@Override
		protected void onPostExecute(Object arg0) {
			boolean changed = (boolean)((Boolean)arg0);
			if (!isCancelled() && changed && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter!=null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

    /**
     * Order matters: the control stub is inflated before buttons are looked up, and saved state is
     * read before deciding how to get the playlist. The launch extras set the auto play flags that
     * refreshPlaylistView and onServiceConnected consume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio248769_activity_title);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (null==playButton) {
			playButton = (ImageButton)findViewById(R.id.play);
        }
        if (null!=playButton) {
			playButton.setOnClickListener(this);
		}
		if (null==pauseButton) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (null!=pauseButton) {
			pauseButton.setOnClickListener(this);
		}
		if (null==stopButton) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (null!=stopButton) {
			stopButton.setOnClickListener(this);
		}
        // recyclerView and layoutManager are used without null checks later, so the layout must
        // provide the recycler id.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor==-1) {
            accentColor = AppUtils.getDefaultColor(this);
        }
        boolean trackInfoPending = false;
        // trackInfoPending is true when the info dialog was showing or a fetch was in progress at
        // save time.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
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
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent launchIntent = getIntent();
        boolean fromNotification = false;
        if (null!=launchIntent) {
            // AutoPlayTrack selects a row to play; fromNotification suppresses auto play from the
            // start.
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = launchIntent.getBooleanExtra("fromNotification", false);
        }
        // Example: a rotation restores a bundle, so autoPlayOnStart is false and no auto play is
        // attempted from it.
        autoPlayOnStart = (savedInstanceState == null && !fromNotification);

        // When the manager is already loading or expanding, no new request is made, and the list
        // comes only from a later manager broadcast. Expandability is computed only on a fresh
        // start, since the bundle supplies it otherwise. The spinner shows if an expansion is
        // running.
        boolean createPlaylist = !Radio248769_PlaylistManager.isLoadingOrExpanding(this);
        if (!createPlaylist) {
            if (savedInstanceState==null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio248769_track_types, R.array.Radio248769_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio248769_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio248769_track_types, R.array.Radio248769_track_files);
            // Expandable lists load the saved file with a max age of 86400000 ms (24 hours), or 0
            // when track info was showing or pending. Other lists are built from the resource
            // arrays and shown at once.
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio248769/radio_playlist_6";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Radio248769_track_files,
                        R.array.Radio248769_track_titles, R.array.Radio248769_track_descriptions,
                        R.array.Radio248769_track_types);
                resourceBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlayMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (null!=display) {
            rotation = display.getRotation();
        }
        // -1 asks for theme-derived colors until onToolbarSwatchReady supplies a swatch.
        applyToolbarColors(-1);
    }

    /**
     * Managed dialogs: id 2 is the track info dialog and id 3 the fetch progress dialog. This runs
     * once per id until removeDialog, while onPrepareDialog runs on each showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final ProgressDialog se;
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept for onPrepareDialog and onSaveInstanceState. OK or
                // cancel clears showingTrackInfo, so the dialog is not treated as open after
                // recreation.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface di, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                se = new ProgressDialog(this);
                dialog = se;
                se.setMessage( getString(R.string.getting_track_info) );
                se.setIndeterminate(true);
                // When a fetch is running, cancelling the progress dialog cancels it and removes
                // the dialog. The next showDialog(3) then builds a fresh one and starts a new
                // fetch.
                se.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface di) {
                        if (null!=trackInfoTask) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When showShareAction is set, the share item is pinned to the action bar with its icon;
        // otherwise it is removed.
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when refreshNeeded, and a spinner requested earlier is
        // applied now that the item exists.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                showRefreshAction();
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
        AdManager.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels any running info fetch and drops the service reference, which
        // onServiceDisconnected leaves set.
        if (null!=trackInfoTask) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Returns processed and falls back to the superclass when no case set it. The shuffle
        // cases leave it false, so those items also reach the superclass. The repeat cases count
        // as handled only when a playlist exists.
        Playlist.ShuffleMode playMode;
        boolean processed = false;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                processed = true;
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.shuffle_mode_on:
                playMode = Playlist.ShuffleMode.SHUFFLE;
                setPlayMode(playMode, null);
                break;
            case R.id.shuffle_mode_off:
                playMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlayMode(playMode, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist!=null) {
                    processed = true;
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist!=null) {
                    processed = true;
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist!=null) {
                    processed = true;
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                break;
            case R.id.stop:
                processed = true;
                if (audioService!=null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Share text prefers the service's now-playing text, skipping the no_track placeholder
            // and adding the uri for remote items. Without a service track it formats the
            // playlist's current item. The station name is the last fallback.
            case R.id.share:
                processed = true;
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackName  = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length()>0 &&
                            !trackName.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem!=null && currentItem.isRemote()) {
                        if (nowPlaying.length()>0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        nowPlaying = formatNowPlaying(playlist.getCurrentItem());
                    }
                }
                if (nowPlaying.length()==0) {
                    nowPlaying = getString(R.string.listening_to, AppUtils.getStationName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                break;
            // Refresh saves the scroll row first, then expands the playlist again.
            case R.id.refresh:
                processed = true;
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            default:
                break;
        }
        if (!processed) {
            processed = super.onOptionsItemSelected(menuItem);
        }
        return processed;
    }

    @Override
    public void onPause() {
        // Saves scroll row and playback index on every pause, and clears the flag that
        // onRetainCustomNonConfigurationInstance sets.
        super.onPause();
        saveListState();
        retaining = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For id 2 this fills the dialog from the track info fields; for id 3 it starts the fetch
        // that ends in showTrackInfo. Managed dialogs are shown again after recreation, which runs
        // this again, so a restored pendingTrackInfoItem restarts its fetch.
        super.onPrepareDialog(id, dialog);
        TextView t;
        String text;
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                t = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (null!=t) {
                    if (null!=trackInfoTitle && trackInfoTitle.length()>0) {
                        text = trackInfoTitle;
                    } else {
                        text = getString(R.string.track_has_no_title);
                    }
                    t.setText(text);
                }
                // Artist, album, year, stream and description sections follow one rule: heading,
                // divider line and text show only when the text is non-empty, and are gone
                // otherwise.
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                t = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (null!=trackInfoArtist && trackInfoArtist.length()>0) {
                    if (headingView!=null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView!=null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (t!=null) {
                        t.setText(trackInfoArtist);
                        t.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView!=null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView!=null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (t!=null) {
                        t.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                t = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (null!=trackInfoAlbum && trackInfoAlbum.length()>0) {
                    if (headingView!=null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView!=null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (t!=null) {
                        t.setText(trackInfoAlbum);
                        t.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView!=null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView!=null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (t!=null) {
                        t.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                t = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (null!=trackInfoYear && trackInfoYear.length()>0) {
                    if (headingView!=null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView!=null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (t!=null) {
                        t.setText(trackInfoYear);
                        t.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView!=null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView!=null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (t!=null) {
                        t.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                t = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (null!=trackInfoShoutcast && trackInfoShoutcast.length()>0) {
                    if (headingView!=null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView!=null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (t!=null) {
                        t.setText(trackInfoShoutcast);
                        t.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView!=null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView!=null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (t!=null) {
                        t.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                t = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (null!=trackInfoDescription && trackInfoDescription.length()>0) {
                    if (headingView!=null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView!=null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (t!=null) {
                        t.setText(trackInfoDescription);
                        t.setVisibility(View.VISIBLE);
                        // The scroll restore is posted so it runs after the new text is laid out.
                        // trackInfoScrollY comes from the bundle, or is 0 for fresh info.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (null!=scrollView) {
                            scrollView.post(new Runnable() {
                                @Override public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView!=null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView!=null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (t!=null) {
                        t.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            if (pendingTrackInfoItem!=null) {
                final AudioItem trackItem = pendingTrackInfoItem;
                // Live streams fetch stream metadata unless the uri matches lastBadHtml, in which
                // case the dialog opens with empty metadata. Other items use an asset reader or a
                // remote reader, both reporting to the same callback.
                if (trackItem.source.isLiveStream()) {
                    if (hasNewHtml(trackItem.uri)) {
                        pendingTrackInfoItem = trackItem;
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new Radio248769StreamInfoListener(this, trackItem));
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{trackItem.uri});
                    } else {
                        showTrackInfo(trackItem, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackInfoItem = trackItem;
                    InfoCallback listener = new Radio248769TrackInfoCallback(this, trackItem);
                    if (trackItem.isAsset()) {
                        AssetInfoTask assetLoader = new AssetInfoTask(listener);
                        trackInfoTask = assetLoader;
                        try {
                            String trackFile = trackItem.uri;
                            // Asset paths are relative to the playlist folder. For example, folder
                            // "Radio248769/radio_playlist_6" and uri "a.mp3" give
                            // "Radio248769/radio_playlist_6/a.mp3". A null or empty folder leaves
                            // the uri as it is.
                            String folder = (playlist != null) ? playlist.folder : null;
                            if(null!=folder && !"".equals(folder)) {
                                trackFile = folder + "/" + trackFile;
                            }
                            // On any IOException from openFd, the fetch state is cleared before
                            // the item is handed to the posted runnable, so no fetch is recorded
                            // as pending.
                            AssetFileDescriptor assetFile = getAssets().openFd(trackFile);
                            assetLoader.execute(new AssetFileDescriptor[]{assetFile});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (null!=handler) {
                                handler.post(new Radio248769ShowTrackInfoRunnable(this, trackItem));
                            }
                        }
                    } else {
                        RemoteInfoLoader remoteLoader = new RemoteInfoLoader(listener);
                        trackInfoTask = remoteLoader;
                        remoteLoader.execute(new String[]{trackItem.uri});
                    }
                }
            } else if (null!=handler) {
                // With no pending item, the error runnable is posted instead of starting a fetch.
                handler.post(new Radio248769TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the request types from setRingtoneWithPermission, mapped
        // again to ringtone types 1, 2 and 4. A denial or an empty result array does nothing. The
        // pending pair is cleared after every result, including codes passed to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    break;
                } else {
                    setRingtoneFromItem(pendingPermTrack, 1);
                    break;
                }
            case 2:
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    break;
                } else {
                    setRingtoneFromItem(pendingPermTrack, 2);
                    break;
                }
            case 3:
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    break;
                } else {
                    setRingtoneFromItem(pendingPermTrack, 4);
                    break;
                }
            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
                break;
        }
        pendingPermRequest = -1;
        pendingPermTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Expandable playlists are refreshed on return. A manager status of EXPANDED triggers a
        // new expansion, and SAVED triggers a load with a 24 hour max age; other statuses do
        // nothing.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Radio248769_PlaylistManager.readStatus(this);
            if (status==PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status==PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle onRestoreInstanceState) {
        super.onRestoreInstanceState(onRestoreInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause resets it.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys match those read in onCreate. The info dialog scroll offset is taken from the live
        // view only while the dialog shows; otherwise none is written, and onCreate reads 0.
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (null!=scrollView) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // playerType is refreshed from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // The service is bound once, with a START intent that carries player type 3. The service,
        // ringtone and playlist receivers are then registered with the local broadcast manager
        // unless already registered.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.pritafen.japanesemeditationmusic.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.pritafen.japanesemeditationmusic.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver==null) {
            IntentFilter intentFilter = new IntentFilter("com.pritafen.japanesemeditationmusic.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.pritafen.japanesemeditationmusic.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pritafen.japanesemeditationmusic.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pritafen.japanesemeditationmusic.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pritafen.japanesemeditationmusic.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver!=null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver==null) {
            IntentFilter intentFilter = new IntentFilter("com.pritafen.japanesemeditationmusic.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.pritafen.japanesemeditationmusic.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver!=null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver==null) {
            IntentFilter intentFilter = new IntentFilter("com.pritafen.japanesemeditationmusic.Radio248769.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.pritafen.japanesemeditationmusic.Radio248769.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.pritafen.japanesemeditationmusic.Radio248769.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.pritafen.japanesemeditationmusic.Radio248769.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.pritafen.japanesemeditationmusic.Radio248769.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver!=null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Brings the UI in line with a service that is already known; otherwise onServiceConnected
        // does it.
        syncPlaybackUi();
    }

    @Override
    public void onStop() {
        // Undoes onStart. An expandable playlist is saved unless the manager is already saving or
        // expanding. The cache pass is cancelled, the service unbound, the receivers unregistered
        // and the progress loop stopped.
        super.onStop();
        if (playlistExpandable) {
            if (!Radio248769_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask!=null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver!=null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver!=null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver!=null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }

        // Clearing these forces fresh lookups, and the next syncPlaybackUi rewrites the title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int colorAccent, int colorText) {
        // colorAccent -1 means no swatch: the control bar keeps its background, while text and
        // icons still take colorText.
        if (colorAccent != -1) {
            LinearLayout controls;
            toolbarSwatchColor = colorAccent;
            controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
       }
        applyToolbarColors(colorText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pritafen.japanesemeditationmusic.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.pritafen.japanesemeditationmusic.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles playlist manager replies. The list itself is read from the manager's static slot,
     * not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pritafen.japanesemeditationmusic.Radio248769.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // syncToService is worked out before the playlist field is replaced, so it
                // compares the service against the list this activity held until now. It is true
                // when the service is bound and either has no playlist or holds one that isSamePlaylist
                // the old list.
                boolean syncToService = !(audioService == null || (audioService.getPlaylist()!=null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)));
                // Repeat resets to OFF on every load, while shuffle comes from getPlayMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayMode();
                Playlist loadedPlaylist = Radio248769_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order: the service is reconciled, the list redraws and may auto play, and
                    // the list is saved back. Then a service that followed the old list is
                    // switched to the new one, and the UI sync and blink come last.
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (syncToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackUi();
                    if (audioService!=null && isPlayingThisPlaylist()) {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.pritafen.japanesemeditationmusic.Radio248769.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist, so one is built by expansion.
                expandPlaylist();
            } else if ("com.pritafen.japanesemeditationmusic.Radio248769.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as a load, but without saving here, since the expand request already asked
                // for a save. The refresh spinner is hidden whether or not a list arrived.
                boolean syncToService = !(audioService == null || (audioService.getPlaylist()!=null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayMode();
                Playlist expandedPlaylist = Radio248769_PlaylistManager.getLastPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (syncToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("com.pritafen.japanesemeditationmusic.Radio248769.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.pritafen.japanesemeditationmusic.Radio248769.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws IllegalArgumentException for an unknown status name; only
                // ERROR_EXPANDING hides the spinner.
                String status = intent.getStringExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.STATUS");
                if (status!=null) {
                    PlaylistStatus s = PlaylistStatus.valueOf(status);
                    switch (s) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies audio service broadcasts to the controls, and ignores every broadcast while the
     * service plays another playlist or none.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String nowPlaying;
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.pritafen.japanesemeditationmusic.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.pritafen.japanesemeditationmusic.extra.STATE");
                intent.getIntExtra("com.pritafen.japanesemeditationmusic.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(state)) {
                    // Preparing shows the new title and the pause button, stops blinking with the
                    // label left visible, and resets seek bar and time.
                    case Preparing:
                        if (audioService != null) {
						    setTrackTitle(audioService.getNowPlayingText());
                        }
						updatePlayButtons(true);
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

						if (null!=seekBar) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
                    // Stopped looks up the seek bar if needed, resets position and time, and shows
                    // play. It also stops blinking and blanks the title unless that already shows
                    // no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
						setTimeText("0:00");
						updatePlayButtons(false);
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText!=null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
					// Playing restarts the progress loop through syncPlaybackUi and leaves the
					// time label steady.
					case Playing:
						syncPlaybackUi();
						updatePlayButtons(true);
						if (blinkController != null && timeCurrentView != null) {
							blinkController.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					// Paused shows play and starts blinking the time label.
					case Paused:
						updatePlayButtons(false);
						if (blinkController != null) {
							blinkController.start();
						}
                        break;
                    default:
                        break;
                }
                // The list redraws after any state change, so row indicators follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null!=adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pritafen.japanesemeditationmusic.broadcast.POSITION_CHANGED".equals(action)) {
                // SEEK_POSITION defaults to 0 when the extra is missing.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.pritafen.japanesemeditationmusic.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
					setTimeText(TimeFormatter.format(seekPos));
                } else {
					int seekPos = intent.getIntExtra("com.pritafen.japanesemeditationmusic.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.pritafen.japanesemeditationmusic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. A real text that arrives while stopped, with a real
                // title showing, blanks the title instead. Example: stopped with title "Rain" and
                // text "Rain" gives an empty title.
                nowPlaying = intent.getStringExtra("com.pritafen.japanesemeditationmusic.extra.NOW_PLAYING_TEXT");
                if (null==nowPlaying || nowPlaying.length()==0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService!=null && audioService.getPlayerState()==AudioService.PlayerState.Stopped &&
                        statusText!=null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.pritafen.japanesemeditationmusic.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.pritafen.japanesemeditationmusic.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title.
                String error = intent.getStringExtra("com.pritafen.japanesemeditationmusic.extra.ERROR_MESSAGE");
                if (null!=error) {
                    setTrackTitle(error);
                }
            }
        }
    }
}
