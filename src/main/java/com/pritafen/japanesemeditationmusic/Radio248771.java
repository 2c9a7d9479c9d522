/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * play, pause and stop buttons, a now-playing title and a running time display. The playlist is
 * either built straight from resource arrays or loaded, expanded and saved by
 * Radio248771_PlaylistManager, whose results come back as local broadcasts. Service state comes
 * back the same way and updates the controls and the list. The playlist, audioService and
 * cacheService fields are shared by the menu handlers, the receivers and the service connection.
 * onStart binds the service and registers the receivers, and onStop saves the playlist, unbinds
 * and unregisters them, so each visible period starts clean.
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
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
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
 * Acts as its own click listener for the control buttons and as the playlist adapter's item click
 * and context-menu listener, so row taps and long presses both come back to this class.
 */
public class Radio248771 extends AndromoActivity
	implements View.OnClickListener,
	PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ItemContextMenuListener
{
	// Dialog IDs
	private static final int TRACK_INFO_DIALOG_ID = 2;
	/**
	 * Ids passed to showDialog. onCreateDialog builds each dialog once, and onPrepareDialog fills
	 * it or starts work each time it is shown.
	 */
	private static final int PROGRESS_DIALOG_ID = 3;

	// Context menu group IDs
	private static final int RINGTONE_GROUP_ID = 1;
	/**
	 * A context-menu item carries its action as the group id and the track position as the item
	 * id. onContextItemSelected switches on these group ids.
	 */
	private static final int NOTIFICATION_RINGTONE_GROUP_ID = 2;
	private static final int ALARM_RINGTONE_GROUP_ID = 3;
	private static final int SHARE_GROUP_ID = 4;
	private static final int TRACK_INFO_GROUP_ID = 6;
	private static final int DOWNLOAD_GROUP_ID = 11;
	private static final int DOWNLOAD_ONLY_GROUP_ID = 12;
	private static final int CANCEL_DOWNLOAD_GROUP_ID = 13;
	private static final int PLAY_GROUP_ID = 14;
	private static final int PLAY_NEXT_GROUP_ID = 15;
	private static final int PAUSE_GROUP_ID = 16;
	private static final int STOP_GROUP_ID = 17;
	private static final int SKIP_TO_BEGINNING_GROUP_ID = 18;
	private static final int DELETE_GROUP_ID = 19;

	// Parent checker
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * -1 means not yet resolved. onCreate fills it from AppUtils.getDefaultColor, and the share
	 * fallback text passes it to AppUtils.getStationName.
	 */
	int appLabelId = -1;
	/**
	 * The track info fields hold the text the track info dialog shows. showTrackInfo writes them,
	 * onPrepareDialog reads them, and the instance state bundle carries them across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Written from the saved bundle and read by isNewError. A live stream whose URI equals this
	 * value skips the metadata fetch.
	 */
	volatile String lastErrorHtml;
	/**
	 * True while the track info dialog should show its data. The dialog's OK button and cancel
	 * both clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * The item whose track info is being fetched. It must be set before
	 * showDialog(PROGRESS_DIALOG_ID), because onPrepareDialog starts the fetch from it. It is
	 * saved as a parcelable so a fetch interrupted by recreation can be restarted.
	 */
	AudioItem pendingItem;
	/**
	 * The running track info task, kept so the progress dialog's cancel and onDestroy can cancel
	 * it.
	 */
	AudioInfoTask pendingInfoTask;
	private String statusText;
	/**
	 * Vertical scroll of the track info description. It is captured in onSaveInstanceState and
	 * re-applied by a posted scroll in onPrepareDialog.
	 */
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * True only on a fresh launch that did not come from a notification. refreshAdapter or
	 * onServiceConnected uses it up once to auto-play the first track.
	 */
	private boolean autoPlayOnStart;
	/**
	 * True when the playlist is built by the playlist manager rather than directly from resources.
	 * It decides whether onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when a non-configuration instance is being retained and cleared again in onPause.
	 */
	private boolean retainingInstance;
	private static boolean startupPending = true;
	/**
	 * refreshSpinning records a request to spin the refresh icon made before the menu item
	 * existed. needsRefresh decides whether the refresh item is kept in the options menu.
	 */
	private boolean refreshSpinning, needsRefresh;
	/**
	 * pendingTrackIndex and pendingType hold a ringtone request while the write-settings and
	 * storage permission prompts are answered. -1 means nothing pending, and type 1, 2 or 3
	 * selects ringtone, notification or alarm.
	 */
	private int pendingTrackIndex = -1;
	private int pendingType = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is consumed once,
	 * by refreshAdapter or onServiceConnected, whichever first sees both a playlist and a service.
	 */
	private int autoPlayTrack = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private int displayRotation = -1;
	private MenuItem refreshItem;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;
	private Playlist playlist;
	private AdController serviceHelper;
	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * One Toast is reused so a rapid series of mode changes replaces the shown text instead of
	 * queuing several toasts.
	 */
	private Toast toast = null;
	private int toolbarTint = -536870913;
	private int toolbarAccent = -536870913;
	private int controlsBackgroundColor;
	private AudioService audioService;
	/**
	 * serviceBound is set by onServiceConnected, and bindPending covers the gap between
	 * bindService and that callback. onStop unbinds when either is true, so a bind that has not
	 * yet connected is still released.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareInActionBar = true;
	/**
	 * Which visibility the blinker applies on its next tick. It flips on every run.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity's thread's looper, so posted runnables can touch views and dialogs
	 * even when a background task triggers them.
	 */
	private final Handler handler = new Handler();

	/**
	 * Always OFF. Playlists built by expandPlaylist or delivered to PlaylistManagerReceiver
	 * therefore start with repeat off, whatever REPEAT_MODE was stored.
	 */
	private static Playlist.RepeatMode getRepeatMode()
	{
		return Playlist.RepeatMode.OFF;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   @NonNull String[] permissions,
										   @NonNull int[] grantResults)
	{
		// Request codes 1, 2 and 3 are the ringtone types that setRingtoneWithPermission passes as
		// the storage permission request code. Each one maps to the matching RingtoneManager type
		// here.
		switch (requestCode)
		{
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					// Permission was granted; set the sound
					sendRingtoneIntent(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					// Permission was granted; set the sound
					sendRingtoneIntent(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					// Permission was granted; set the sound
					sendRingtoneIntent(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		// The pending request is cleared after every result, granted or not, so a later
		// write-settings result cannot replay it.
		pendingType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int itemPosition)
	{
		// The menu is filled only for a valid position. The header falls back to a generic title
		// when the playlist has no item object there.
		if (playlist != null && playlist.isValidIndex(itemPosition))
		{
			AudioItem item = playlist.getItem(itemPosition);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(TRACK_INFO_GROUP_ID, itemPosition, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry needs isWifiOnly() to return true, which by its code means there
			// is no TelephonyManager or the phone type is not PHONE_TYPE_NONE. Notification and
			// alarm entries depend only on their flags.
			if (ringtoneEnabled && isWifiOnly())
			{
				menu.add(RINGTONE_GROUP_ID, itemPosition, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled)
			{
				menu.add(NOTIFICATION_RINGTONE_GROUP_ID, itemPosition, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled)
			{
				menu.add(ALARM_RINGTONE_GROUP_ID, itemPosition, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				menu.add(SHARE_GROUP_ID, itemPosition, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	@SuppressWarnings("deprecation")
	public boolean onContextItemSelected(MenuItem item)
	{
		// onCreateItemContextMenu uses the track position as the menu item id and the group id as the
		// action. A -1 id never comes from that menu, so it is passed to the superclass.
		int itemPosition = item.getItemId();

		if (itemPosition != -1)
		{
			switch (item.getGroupId())
			{
				case RINGTONE_GROUP_ID:
				{
					if (ringtoneEnabled)
					{
						// On Android M and later, setting a sound needs write-settings access
						// first. The 1, 2 and 3 passed here are the ringtone type codes used by
						// onRequestPermissionsResult and setRingtoneWithPermission.
						if (canWriteSettings())
						{
							// You can write settings. Set the ringtone
							setRingtoneWithPermission(1, itemPosition);
						}
						else
						{
							// You cannot write settings. Request permission to write settings
							requestWriteSettings(1, itemPosition);
						}
					}
					break;
				}

				case NOTIFICATION_RINGTONE_GROUP_ID:
				{
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							// You can write settings. Set the ringtone
							setRingtoneWithPermission(2, itemPosition);
						}
						else
						{
							// You cannot write settings. Request permission to write settings
							requestWriteSettings(2, itemPosition);
						}
					}
					break;
				}

				case ALARM_RINGTONE_GROUP_ID:
				{
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							// You can write settings. Set the ringtone
							setRingtoneWithPermission(3, itemPosition);
						}
						else
						{
							// You cannot write settings. Request permission to write settings
							requestWriteSettings(3, itemPosition);
						}
					}
					break;
				}

				case TRACK_INFO_GROUP_ID:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemPosition);
						if (audioItem != null)
						{
							// Show the ProgressDialog and then do the work in a background thread
							pendingItem = audioItem;
							// Only records the item and shows the progress dialog. The fetch
							// itself starts in onPrepareDialog, which reads pendingItem, so this
							// order must be kept.
							showDialog(PROGRESS_DIALOG_ID);
						}
					}
					break;
				}

				case SHARE_GROUP_ID:
				{
					if (shareEnabled)
					{
						Intent intent = null;
						int toastMsgId = -1;

						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(itemPosition);
							if (audioItem != null)
							{
								String msg = describeItem(audioItem);
								// describeItem returns an empty string only when the item has
								// neither a title nor a URI, and the text then falls back to the
								// station name.
								if (msg.length() == 0)
								{
									msg = getString(R.string.listening_to, AppUtils.getStationName(this, appLabelId));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, msg);
							}
							else
							{
								toastMsgId = R.string.error_could_not_get_selected_item;
							}
						}
						else
						{
							toastMsgId = R.string.error_no_playlist;
						}

						if (intent != null)
						{
							startActivity(intent);
						}
						else
						{
							// toastMsgId is always set whenever intent stayed null, so a real
							// message is shown here.
							Toast.makeText(this, toastMsgId, Toast.LENGTH_LONG)
								.show();
						}
					}
					break;
				}

				case DOWNLOAD_GROUP_ID:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemPosition);
						// Only downloadable items that are not live streams can be downloaded. Any
						// other choice is ignored without feedback.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream())
						{
							// A fresh request code for the outer PLAY PendingIntent, which the
							// existing comment below explains.
							int key = RequestCodes.next();
							Playlist itemPlaylist = playlist;
							String itemTitle = audioItem.title;
							PendingIntent pendingIntent;

							// Set up a PendingIntent to start playback after the file is downloaded
							Intent intent = new Intent("com.pritafen.japanesemeditationmusic.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("com.pritafen.japanesemeditationmusic.extra.TRACK_INDEX", itemPosition);
							intent.putExtra("com.pritafen.japanesemeditationmusic.extra.PLAYER_TYPE", 3);
							if (itemPlaylist != null)
							{
								intent.putExtra("com.pritafen.japanesemeditationmusic.extra.PLAYLIST_ID", itemPlaylist.id);
							}
							intent.putExtra("com.pritafen.japanesemeditationmusic.extra.PLAYLIST_MANAGER_PREFIX", Radio248771_PlaylistManager.getActionPrefix());
							if (itemTitle != null && !itemTitle.isEmpty())
							{
								intent.putExtra("com.pritafen.japanesemeditationmusic.extra.TITLE", itemTitle);
							}
							// Wrap a Playlist load intent in a PendingIntent
							Intent playlistLoadIntent = Radio248771_PlaylistManager.createLoadIntent(this, "Radio248771_playlist.json");
							// PendingIntents that match on intent and request code are shared
							// unless FLAG_UPDATE_CURRENT is passed. A fresh RequestCodes key here
							// and for the outer PendingIntent stops an earlier download's PLAY
							// intent and extras (track index, title) from being reused for this
							// one.
							PendingIntent playlistLoadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, PendingIntent.FLAG_IMMUTABLE);
							intent.putExtra("com.pritafen.japanesemeditationmusic.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);
							// FLAG_IMMUTABLE keeps the extras as built here when the cache service
							// later sends this intent to start playback.
							pendingIntent = PendingIntent.getService(this, key, intent, PendingIntent.FLAG_IMMUTABLE);
							if (pendingIntent != null)
							{
								// Start the download; will send PendingIntent back to the app after downloading
								if (cacheService != null)
								{
									// Start downloading directly
									cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
								}
								else
								{
									// Ask the AudioCacheService to start downloading the item
									Intent startDownloadIntent = new Intent("com.pritafen.japanesemeditationmusic.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									startDownloadIntent.putExtra("com.pritafen.japanesemeditationmusic.extra.FROM_URI", audioItem.uri);
									startDownloadIntent.putExtra("com.pritafen.japanesemeditationmusic.extra.AUTOPLAY", true);
									startDownloadIntent.putExtra("com.pritafen.japanesemeditationmusic.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(startDownloadIntent);
								}

								getEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
									.show();
							}
						}
					}
					break;
				}

				case DOWNLOAD_ONLY_GROUP_ID:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemPosition);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream())
						{
							// Same dispatch as the download-and-play case, but with AUTOPLAY false
							// and no PendingIntent, so the file is only cached.
							if (cacheService == null)
							{
								// Ask the AudioCacheService to download the item without playing it
								Intent startDownloadIntent = new Intent("com.pritafen.japanesemeditationmusic.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								startDownloadIntent.putExtra("com.pritafen.japanesemeditationmusic.extra.FROM_URI", audioItem.uri);
								startDownloadIntent.putExtra("com.pritafen.japanesemeditationmusic.extra.AUTOPLAY", false);
								startService(startDownloadIntent);
							}
							else
							{
								cacheService.download(audioItem.uri);
							}
						}
					}
					break;
				}

				case CANCEL_DOWNLOAD_GROUP_ID:
				{
					// Cancelling needs a bound cache service. Without one the choice does nothing.
					if (playlist != null && cacheService != null)
					{
						AudioItem audioItem = playlist.getItem(itemPosition);
						if (audioItem != null)
						{
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}

				case PLAY_GROUP_ID:
				case PLAY_NEXT_GROUP_ID:
				{
					// Play and play-next both start the chosen track at once through playTrackAt,
					// and return true without reaching the shared return below.
					playTrackAt(itemPosition);

					getEventName();
					getActivityTitleForAnalytics();

					return true;
				}

				case PAUSE_GROUP_ID:
				{
					// Pause and stop act only when the service is playing this activity's playlist
					// and the chosen row is its current track. Otherwise nothing is sent.
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition))
					{
						// The player type and the auto-start flag are set on the service before
						// the intent is sent, as on every play, pause, stop and skip path here.
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

						startService(intent);
					}
					break;
				}

				case STOP_GROUP_ID:
				{
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition))
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

						startService(intent);
					}
					break;
				}

				case SKIP_TO_BEGINNING_GROUP_ID:
				{
					if (audioService != null && playlist != null)
					{
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition))
						{
							audioService.playerType = 3;
							audioService.setAutoStart(false);

							// Set the current playback position to 0
							audioService.seekTo(0);

							// Reset the download progress indicator back to 0%
							if (cacheService != null)
							{
								// The cached item's progress is reset by URI, so the row shows 0%
								// after the adapter redraws.
								cacheService.setItemProgress(playlist.getUri(itemPosition), 0);
							}

							// Refresh the list view
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
						else
						{
							// If the playlist is not the active one, reset the download progress indicator back to 0%.
							if (cacheService != null)
							{
								cacheService.setItemProgress(playlist.getUri(itemPosition), 0);

								// Refresh the list view
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null)
								{
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
					break;
				}

				case DELETE_GROUP_ID:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemPosition);
						if (audioItem != null)
						{
							// Deletion follows the same pattern as downloading: a direct call when
							// the cache service is bound, otherwise a DELETE intent with the
							// item's URI.
							if (cacheService == null)
							{
								// Ask the AudioCacheService to delete the item
								Intent deleteIntent = new Intent("com.pritafen.japanesemeditationmusic.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.pritafen.japanesemeditationmusic.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							}
							else
							{
								// Delete the item from the cache
								cacheService.deleteCachedFile(audioItem.uri);
							}
						}
					}
					break;
				}

				default:
				{
					return super.onContextItemSelected(item);
				}
			}
		}
		else
		{
			return super.onContextItemSelected(item);
		}

		// Every handled group that breaks out of the switch reports the item as consumed.
		return true;
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			switch (view.getId())
			{
				case R.id.indicator_shuffle:
				{
					// Toggles between SEQUENTIAL and SHUFFLE. getShuffleMode reads the stored
					// preference first, so the toggle follows the last saved choice.
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					{
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else
					{
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				}
				case R.id.indicator_repeat:
				{
					// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist
					// the mode counts as OFF, so the first tap selects ONE_TRACK.
					Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
					switch (mode)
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
					break;
				}
				case R.id.play:
				{
					if (audioService != null)
					{
						// Hand the playlist to the service
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;

						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

						// Set the playlist and track index
						intent.putExtra("com.pritafen.japanesemeditationmusic.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.pritafen.japanesemeditationmusic.extra.PLAYER_TYPE", 3);

						startService(intent);

						getEventName();
						getActivityTitleForAnalytics();
					}
					break;
				}

				case R.id.stop:
				{
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

						startService(intent);
					}
					break;
				}

				case R.id.pause:
				{
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

						startService(intent);
					}
					break;
				}

				case R.id.prev:
				{
					// When the service is playing this playlist, the service moves the track.
					// Otherwise only the local playlist cursor moves and the list is redrawn to
					// show it.
					if (isPlaylistActive())
					{
						Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

						startService(intent);
					}
					else if (playlist != null)
					{
						playlist.previous();

						// Refresh the list view
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
					}
					break;
				}

				case R.id.next:
				{
					if (isPlaylistActive())
					{
						Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

						startService(intent);
					}
					else if (playlist != null)
					{
						// MANUAL tells the playlist that the user asked for the move, so it is not
						// treated as the end of a track.
						playlist.advance(Playlist.AdvanceReason.MANUAL);

						// Refresh the list view
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
					}
					break;
				}
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public final void onItemClick(int itemPosition)
	{
		// Negative positions, such as -1 for a row with no adapter position, are ignored.
		if (itemPosition < 0)
		{
			return;
		}

		playTrackAt(itemPosition);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreate(Bundle savedState)
	{
		super.onCreate(savedState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		this.setToolbarTitle(R.string.Radio248771_activity_title);

		// The music_controls stub is replaced by the radio_controls layout. setInflatedId(-1)
		// leaves the inflated view with the id from its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);

			View inflated = stub.inflate();

			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons are looked up after the stub is inflated, so buttons that live in the
		// inflated layout can be found.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler, because it is used here without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appLabelId == -1)
		{
			appLabelId = AppUtils.getDefaultColor(this);
		}

		// Restore saved instance state
		boolean showingTrackInfo = false;
		if (savedState != null)
		{
			showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;

			lastErrorHtml = savedState.getString("LastBad7Html");

			pendingItem = savedState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				showingTrackInfo = true;
			}
			trackInfoTitle = savedState.getString("TrackInfoTitle");
			trackInfoAlbum = savedState.getString("TrackInfoAlbum");
			trackInfoArtist = savedState.getString("TrackInfoArtist");
			trackInfoYear = savedState.getString("TrackInfoYear");
			trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedState.getString("TrackInfoDescription");

			trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
			statusText = savedState.getString("StatusText");
			if (statusText != null)
			{
				setTitleText(statusText);
			}
			refreshSpinning = savedState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
		}

		// Get the Intent, if any, that started this activity
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// A recreation such as a rotation brings a saved bundle, so it does not auto-play again.
		// Neither does a launch from the notification.
		autoPlayOnStart = (savedState == null) && !fromNotification;

		// Initialize the displayed playlist contents
		if (!Radio248771_PlaylistManager.isLoading(this))
		{
			// An expandable playlist is loaded from the manager's saved file, and the result
			// arrives in PlaylistManagerReceiver. A fixed playlist is built here directly from the
			// resource arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio248771_track_types, R.array.Radio248771_track_files);
			if (playlistExpandable)
			{
				needsRefresh = true;

				// If showing track info, load the saved playlist regardless of its age
				long maxAgeMillisecs = 0L;
				if (!this.showingTrackInfo && !showingTrackInfo)
				{
					// Otherwise accept a saved playlist up to one day old
					maxAgeMillisecs = 24L * 60 * 60 * 1000;
				}

				loadPlaylist(maxAgeMillisecs);
			}
			else
			{
				// The id is the class name, the same id expandPlaylist gives, so playlists built
				// either way carry the same id.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Radio248771/radio_playlist_8";
				builder = builder.fromResources(this, R.array.Radio248771_track_files, R.array.Radio248771_track_titles, R.array.Radio248771_track_descriptions, R.array.Radio248771_track_types);
				builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.id = getClass().getName();
				playlist = builder.build();

				// Attaches the adapter. If the service is already bound, this may also start
				// auto-play.
				refreshAdapter();
			}
		}
		else
		{
			// While the manager is still loading, its broadcast will deliver the playlist later.
			// Only a fresh start recomputes the expandable flags, since a restored bundle already
			// holds them.
			if (savedState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio248771_track_types, R.array.Radio248771_track_files);
				needsRefresh = playlistExpandable;
			}

			// The options menu may not exist yet, so startRefreshSpinner may only set
			// refreshSpinning for onCreateOptionsMenu to act on.
			if (Radio248771_PlaylistManager.isExpanding(this))
			{
				startRefreshSpinner();
			}
		}

		// Set the device's media volume to be controlled by this app
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load the ad banner
		AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Remember the current display rotation
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null)
		{
			displayRotation = defaultDisplay.getRotation();
		}

		// -1 tells applyToolbarColor to take the tint from the toolbar theme.
		applyToolbarColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case TRACK_INFO_DIALOG_ID:
			{
				// The inflated view is kept in a field because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface di, int which)
					{
						// The OK button and cancel both clear the flag, so onPrepareDialog and the
						// saved state no longer treat the dialog as showing.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface di)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;
			}

			case PROGRESS_DIALOG_ID:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface di)
					{
						// The progress dialog is removed, not just dismissed, so the next request
						// builds a fresh one.
						if (pendingInfoTask != null)
						{
							pendingInfoTask.cancel(true);
							pendingInfoTask = null;
							pendingItem = null;
							removeDialog(PROGRESS_DIALOG_ID);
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

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG_ID)
		{
			// Each section (artist, album, year, stream info, description) shows its heading,
			// divider and text only when the value is non-empty, and hides all three otherwise.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					// An empty or missing title shows the track_has_no_title string.
					titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Restore the previous scroll position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the new text is laid out.
							// ScrollView clamps scrollTo to its content size, and before layout
							// the saved offset would be clamped.
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == PROGRESS_DIALOG_ID)
		{
			// Showing the progress dialog is what starts the fetch. The task is chosen by item
			// kind: live stream, bundled asset or remote file.
			final AudioItem item = this.pendingItem;
			if (item != null)
			{
				if (item.source.isLiveStream())
				{
					// A live stream whose URI equals lastErrorHtml skips the network query and
					// shows the dialog with empty metadata.
					if (isNewError(item.uri))
					{
						this.pendingItem = item;
						ShoutcastInfoTask loader = new ShoutcastInfoTask(new TrackInfoListenerAdapter(this, item));
						pendingInfoTask = loader;
						loader.execute(new String[]{item.uri});
						return;
					}

					showTrackInfo(item, TrackMetadata.empty());
					return;
				}

				this.pendingItem = item;
				InfoCallback listener = new InfoCallbackAdapter(this, item);
				if (item.isAsset())
				{
					AssetInfoTask loader = new AssetInfoTask(listener);
					pendingInfoTask = loader;
					try
					{
						String fileName = item.uri;
						String folder = (playlist != null) ? playlist.folder : null;
						// A non-empty playlist folder is prefixed. For example, folder "audio" and
						// file "rain.mp3" open "audio/rain.mp3", while a null or empty folder
						// opens "rain.mp3".
						String path = (folder != null && !"".equals(folder)) ? folder + "/" + fileName : fileName;
						loader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch (IOException e)
					{
						e.printStackTrace();
						// When the asset cannot be opened, the pending state is cleared and a
						// ShowTrackInfoTask for the item is posted instead.
						pendingInfoTask = null;
						this.pendingItem = null;
						if (handler != null)
						{
							handler.post(new ShowTrackInfoTask(this, item));
						}
						return;
					}
				}

				// Items that are neither live streams nor assets are read by RemoteInfoLoader
				// through the same listener.
				RemoteInfoLoader loader = new RemoteInfoLoader(listener);
				pendingInfoTask = loader;
				loader.execute(new String[]{item.uri});
				return;
			}

			// Reached when no item is pending, for example after a restore with nothing saved. A
			// task reporting that track info is unavailable is posted.
			if (handler != null)
			{
				handler.post(new UnableToGetTrackInfoTask(this));
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		// Share is either pinned to the action bar with an icon or removed from the menu.
		if (shareInActionBar)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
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

		// The refresh item exists only for expandable playlists. A spin requested before the menu
		// was built starts now that refreshItem is known.
		if (needsRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning)
			{
				startRefreshSpinner();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()))
				{
					// Scrolls only when the current index is valid, otherwise it explains with a
					// toast.
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				}
				else
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
						.show();
				}
				handled = true;
				break;
			}

			case R.id.refresh:
			{
				// The scroll position is saved first because refreshAdapter restores it when the
				// expanded playlist arrives.
				saveScrollPosition();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			// The repeat items count as handled only when a playlist exists. Otherwise they fall
			// through to the superclass.
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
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
				if (playlist != null)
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
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}

			case R.id.share:
			{
				// Share text comes from the service's now-playing text, unless that is the
				// no_track string, with a space and the item URI added for remote items. Without a
				// track it is describeItem of the current item, and the station name is the last
				// fallback.
				String msg = "";
				if (audioService != null && audioService.hasTrack())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
					{
						msg = getString(R.string.listening_to, nowPlaying);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (msg.length() > 0)
						{
							msg = msg + " ";
						}
						msg = msg + currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					msg = describeItem(playlist.getCurrentItem());
				}

				String shareText = (msg.length() == 0) ? getString(R.string.listening_to, AppUtils.getStationName(this, appLabelId)) : msg;

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			}

			// The shuffle items change the mode but report false, so the superclass also sees
			// them.
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}

			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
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

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the request code requestWriteSettings uses. The permission is checked again rather
		// than trusting the result code, and a pending request moves on to the storage permission
		// step.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingType != -1 && pendingTrackIndex != -1)
				{
					setRingtoneWithPermission(pendingType, pendingTrackIndex);
				}
			}
			else
			{
				pendingType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
	{
		// -1 means no background swatch. The controls keep their color, and the foreground color
		// still tints them.
		if (backgroundColor != -1)
		{
			controlsBackgroundColor = backgroundColor;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(controlsBackgroundColor);
			}
		}

		applyToolbarColor(foregroundColor);
	}

	@Override
	public void onDestroy()
	{
		// A running track info task is cancelled, and the item and service references are dropped
		// before the superclass tears the activity down.
		if (pendingInfoTask != null)
		{
			pendingInfoTask.cancel(true);
			pendingInfoTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Saving on pause means refreshAdapter can restore the list position after any restart.
		saveScrollPosition();

		retainingInstance = false;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are refreshed. EXPANDED status re-expands, SAVED reloads a
		// copy up to one day old, and any other status does nothing.
		if (playlistExpandable)
		{
			// Re-expand or reload the playlist; the result arrives in PlaylistManagerReceiver
			AdManager.onActivityRestart();
			PlaylistStatus status = Radio248771_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(24L * 60 * 60 * 1000);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service
		if (!serviceBound && !bindPending)
		{
			bindPending = true;

			Intent intent = new Intent("com.pritafen.japanesemeditationmusic.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.pritafen.japanesemeditationmusic.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null. onStop unregisters it and nulls
		// the field, so every onStart registers exactly one.
		if (audioReceiver == null)
		{
			// Create and register a BroadcastReceiver to receive updates from the audio service
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.pritafen.japanesemeditationmusic.broadcast.STATE_CHANGED");
			filter.addAction("com.pritafen.japanesemeditationmusic.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.pritafen.japanesemeditationmusic.broadcast.POSITION_CHANGED");
			filter.addAction("com.pritafen.japanesemeditationmusic.broadcast.TRACK_CHANGED");
			filter.addAction("com.pritafen.japanesemeditationmusic.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			// Create and register a BroadcastReceiver to receive broadcasts from the ringtone service
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.pritafen.japanesemeditationmusic.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.pritafen.japanesemeditationmusic.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			// Create and register a BroadcastReceiver to receive broadcasts from the playlist manager
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.pritafen.japanesemeditationmusic.Radio248771.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.pritafen.japanesemeditationmusic.Radio248771.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pritafen.japanesemeditationmusic.Radio248771.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pritafen.japanesemeditationmusic.Radio248771.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pritafen.japanesemeditationmusic.Radio248771.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Update the now playing display
		updateNowPlaying();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// If playlist can be expanded, save it to internal storage
		// unless it is being saved or expanded
		if (playlistExpandable && !Radio248771_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding also covers a bind still pending, so the connection registered in onStart is
		// always released.
		if (serviceBound || bindPending)
		{
			// Unbind audio service
			unbindService(audioConnection);

			serviceBound = false;
			bindPending = false;
		}

		if (audioReceiver != null)
		{
			// Unregister broadcast listeners
			broadcastManager.unregisterReceiver(audioReceiver);

			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			// Unregister broadcast listeners
			broadcastManager.unregisterReceiver(ringtoneReceiver);

			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			// Unregister broadcast listeners
			broadcastManager.unregisterReceiver(playlistReceiver);

			playlistReceiver = null;
		}

		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}

		// Nulling titleView makes setTitleText look the view up again, and makes updateNowPlaying
		// refresh the title from the service after a restart.
		titleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastErrorHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while track info is shown. Otherwise
		// the last stored value is not written.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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

		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Background pass that reconciles the cache service's per-item state with the files on disk
	 * and with what the service is playing. host must be set before execute, because
	 * doInBackground reads it without a check. The result is a Boolean that says whether the list
	 * needs redrawing.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object>
	{
		Radio248771 host;

		@Override
		protected final Object doInBackground(Object[] parameters)
		{
			Playlist hostPlaylist = host.playlist;
			boolean modified = false;

			if (hostPlaylist != null && host.cacheService != null)
			{
				boolean cacheEnabled = NetworkState.isCacheEnabled();
				boolean queueEnabled = NetworkState.isAutoDownloadEnabled();

				if (host.audioService != null)
				{
					boolean isCurrentPlaylist = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
					// For another playlist an empty placeholder item is used, so the per-item
					// comparison below always has an item to compare against.
					AudioItem currentItem = isCurrentPlaylist ? host.audioService.getCurrentItem() : AudioItem.empty();

					for (int i = 0, n = host.playlist.size(); i < n && !isCancelled(); i++)
					{
						AudioItem item = host.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isSameItem = item.isSameAs(currentItem);

							if (host.cacheService.containsItem(uri))
							{
								CacheItem cacheItem = host.cacheService.getCacheItem(uri);

								// Check that the cached file still exists
								if (cacheItem.downloaded)
								{
									if (!(cacheEnabled && host.isCachedFileAvailable(cacheItem.fileName)))
									{
										// Not in cache; set status to "not downloaded"
										host.cacheService.setItemDownloaded(uri, false);
										modified = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (cacheEnabled && host.isCachedFileAvailable(cacheItem.fileName))
									{
										// In cache, and status is "downloaded"; set status accordingly
										host.cacheService.setItemDownloaded(uri, true);
									}
									else
									{
										// Not in cache, but status is "downloaded"; reset it
										host.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									modified = true;
								}

								// If queue is enabled and item is "queued", start download; otherwise stop items that are no longer playing
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued items start downloading.
								// Otherwise, items still marked playing or streaming that are not
								// the service's current item are set to STOPPED.
								if (queueEnabled && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.source.isLiveStream())
									{
										host.cacheService.download(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING
									|| state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isSameItem))
								{
									host.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									modified = true;
								}
							}

							// The service's current item takes its state from the player:
							// STREAMING or PLAYING while playing, PAUSED while paused, and
							// unchanged in any other state.
							if (isCurrentPlaylist && isSameItem)
							{
								CacheItem.CacheState state;
								if (host.audioService.isPlaying())
								{
									state = host.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								}
								else if (host.audioService.isPaused())
								{
									state = CacheItem.CacheState.PAUSED;
								}
								else
								{
									continue;
								}

								host.cacheService.setItemStatus(uri, state);
								modified = true;
							}
						}
					}
				}
				else
				{
					// Without a bound audio service only the file checks run. The playback states
					// are left as they are.
					for (int i = 0, n = host.playlist.size(); i < n && !isCancelled(); i++)
					{
						AudioItem item = host.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;

							if (host.cacheService.containsItem(uri))
							{
								CacheItem cacheItem = host.cacheService.getCacheItem(uri);

								// Check that the cached file still exists
								if (cacheItem.downloaded)
								{
									if (cacheEnabled && host.isCachedFileAvailable(cacheItem.fileName))
									{
										// A downloaded item whose file is still present needs no
										// change and does not set modified.
										continue;
									}

									// Not in cache; set status to "not downloaded"
									host.cacheService.setItemDownloaded(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}

									if (cacheEnabled && host.isCachedFileAvailable(cacheItem.fileName))
									{
										// In cache, and status is "downloaded"; set status accordingly
										host.cacheService.setItemDownloaded(uri, true);
									}
									else
									{
										// Not in cache, but status is "downloaded"; reset it
										host.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								modified = true;
							}
						}
					}
				}
			}
			else if (host.playlist != null)
			{
				AudioCacheService service = host.cacheService;
			}

			return modified;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean modified = (Boolean) result;

			// The list is redrawn only for a pass that changed something and was not cancelled.
			if (!isCancelled() && modified && host.recyclerView != null)
			{
				// Refresh the list view
				RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}


	// Controller methods
	private void loadPlaylist(long maxAge)
	{
		// Ask the playlist manager to load the saved playlist; the result
		// arrives in PlaylistManagerReceiver
		Intent intent = new Intent("com.pritafen.japanesemeditationmusic.Radio248771.PlaylistManager.action.LOAD", null, this, Radio248771_PlaylistManager.class);
		// Uses the same file name as savePlaylist and expandPlaylist. maxAge 0 accepts a saved
		// copy of any age, and larger values reject older copies.
		intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.FILENAME", "Radio248771_playlist.json");
		intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		// Pending state is cleared at once. The dialog work is posted to the handler, so it runs
		// on the activity's thread even when a task callback calls this method.
		pendingInfoTask = null;
		pendingItem = null;

		final Handler handler = this.handler;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(PROGRESS_DIALOG_ID);

					String shoutcastInfo;
					// TrackMetadata.empty() is compared by identity, so only that shared instance
					// counts as having no metadata.
					if (metadata != null && metadata != TrackMetadata.empty())
					{
						String lineSeparator = System.getProperty("line.separator");
						// A non-empty song title goes under the item title after a blank line.
						// Item "Station" with song "Rain" gives "Station", an empty line, then
						// "Rain".
						trackInfoTitle = (metadata.getSongTitle().length() > 0) ? (item.title + lineSeparator + lineSeparator + metadata.getSongTitle()) : item.title;

						shoutcastInfo = ((metadata.online != 0)
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
							+ lineSeparator
							+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
							+ lineSeparator
							+ getString(R.string.metadata_peak_listeners, metadata.peakListeners)
							+ lineSeparator
							+ getString(R.string.metadata_max_listeners, metadata.maxListeners)
							+ lineSeparator
							+ getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						shoutcastInfo = "";
					}

					trackInfoShoutcast = shoutcastInfo;
					// The fields this dialog does not fill are cleared, so values from an earlier
					// item are not shown.
					trackInfoAlbum = "";
					trackInfoArtist = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					// A new dialog starts at the top, not at the last saved offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(TRACK_INFO_DIALOG_ID);

					isNewError(item.uri);
				}
			});
		}
	}

	/**
	 * With title "Rain", artist "Artist" and album "Calm", the result is "Rain (Artist, Calm)". A
	 * stream adds a space and its URI. A blank title uses the URI alone. Any text is wrapped in
	 * the listening_to string.
	 */
	private String describeItem(AudioItem item)
	{
		String uri = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				// Each of artist, album and year is added in that order when present, separated by
				// commas. Title "Rain" with only year "1999" gives "Rain (1999)", and with artist
				// "Artist" and year "1999" it gives "Rain (Artist, 1999)".
				if (hasArtist || hasAlbum || hasYear)
				{
					// Include extra track info
					String extendedTitle = title + " (";
					if (hasArtist)
					{
						extendedTitle += artist;
						if (hasAlbum)
						{
							extendedTitle += ", " + album;
						}
						if (hasYear)
						{
							extendedTitle += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						extendedTitle += album;
						if (hasYear)
						{
							extendedTitle += ", " + year;
						}
					}
					else if (hasYear)
					{
						extendedTitle += year;
					}
					extendedTitle += ")";
					title = extendedTitle;
				}

				uri = title;

				// If remote, append the URL
				if (item.isRemote())
				{
					if (uri.length() > 0)
					{
						uri += " ";
					}
					uri += item.uri;
				}
			}
			else
			{
				String itemUri = item.uri;

				// If the title is blank, use the URL instead.
				if ((itemUri != null) && (itemUri.length() > 0))
				{
					uri = item.uri;
				}
			}
		}

		// An empty result stays empty rather than being wrapped, which lets callers test its
		// length to choose a fallback.
		return uri.length() > 0 ? getString(R.string.listening_to, uri) : uri;
	}

	private void sendRingtoneIntent(int itemPosition, int type)
	{
		// Checks run in this order: external storage mounted, playlist present, valid position,
		// not a live stream, then the telephony rule. Each failure shows its own toast.
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.isValidIndex(itemPosition) ? playlist.getItem(itemPosition) : null;
				if (audioItem != null)
				{
					if (!audioItem.source.isLiveStream())
					{
						// A ringtone also needs isWifiOnly() to return true. Notification and
						// alarm sounds pass for any device.
						if (isWifiOnly() || type != RingtoneManager.TYPE_RINGTONE)
						{
							// SetRingtoneService gets the item, the playlist folder and the
							// RingtoneManager type. Its RINGTONE_SET and ERROR broadcasts reach
							// SetRingtoneReceiver.
							Intent intent = new Intent(this, SetRingtoneService.class);

							intent.putExtra("com.pritafen.japanesemeditationmusic.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.pritafen.japanesemeditationmusic.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.pritafen.japanesemeditationmusic.SetRingtoneService.RINGTONE_TYPE", type);

							startService(intent);
						}
						else
						{
							// Show a toast informing the user that the file can't be set as ringtone
							// on a device without telephony
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
								.show();
						}
					}
					else
					{
						// Show a toast informing the user that the file can't be set as ringtone
						// because it's a live stream
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG)
							.show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
						.show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
			}
		}
		else
		{
			// type here is a RingtoneManager constant, as getRingtoneTypeName expects.
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG)
				.show();
		}
	}

	private void setRingtoneWithPermission(int type, int itemPosition)
	{
		// type uses the 1, 2, 3 scheme, not RingtoneManager constants. It is stored before any
		// prompt so that the permission callback can finish the request.
		pendingType = type;
		pendingTrackIndex = itemPosition;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user; request the permission
				// once the user agrees.
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// The user agreed; request the permission.
								ActivityCompat.requestPermissions(Radio248771.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingType);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingType = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
			}
		}
		else
		{
			switch (type)
			{
				// With the permission already held, type is mapped to the RingtoneManager constant
				// (3 becomes TYPE_ALARM) and the pending request is cleared.
				case 1:
				{
					sendRingtoneIntent(itemPosition, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case 2:
				{
					sendRingtoneIntent(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case 3:
				{
					sendRingtoneIntent(itemPosition, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			pendingType = -1;
			pendingTrackIndex = -1;
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		// Positive and negative buttons share one listener, which tells them apart by the which
		// argument.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/*--------------------
	* Overridable methods
	* -------------------- */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		// parentChecker is static, so every instance of this activity uses the same checker.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	private boolean isPlaylistActive()
	{
		// True when the service is bound and playing this activity's playlist. Transport buttons,
		// the control state and AudioServiceReceiver all depend on it.
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio248771_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	@SuppressWarnings("deprecation")
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	private void savePlaylist()
	{
		// Ask the playlist manager to save the current playlist to internal storage
		Intent intent = new Intent("com.pritafen.japanesemeditationmusic.Radio248771.PlaylistManager.action.SAVE", null, this, Radio248771_PlaylistManager.class);
		intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.FILENAME", "Radio248771_playlist.json");
		// The manager receives the playlist object through a static handoff. The intent carries
		// only the file name, so setLoadedPlaylist must come before startService.
		Radio248771_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	private void setTitleText(String text)
	{
		// The text is kept in statusText so the saved state and the Stopped branch of
		// AudioServiceReceiver can read it.
		statusText = text;

		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(text);
		}
	}

	private void setTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void updateControls(boolean playing)
	{
		// The pause button shows only while playing this activity's playlist. The play button
		// shows in every other case.
		boolean showPause = playing && isPlaylistActive();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	private void playTrackAt(int itemPosition)
	{
		if (playlist != null)
		{
			// The local cursor moves even without a service, so the list shows the selection.
			playlist.setCurrentIndex(itemPosition);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		// PLAY is sent only when the adapter has an item at that position and a service object
		// exists.
		if ((adapter != null ? (AudioItem) adapter.getItem(itemPosition) : null) != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.pritafen.japanesemeditationmusic.extra.TRACK_INDEX", itemPosition);
			startService(intent);

			// Nulling titleView makes updateNowPlaying take the new track's title from the
			// service.
			titleView = null;

			// When the connection has dropped, the same intent is used to bind again.
			// onServiceConnected then refreshes the display, so the update below is skipped.
			if (!serviceBound)
			{
				bindPending = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
				return;
			}

			updateNowPlaying();
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		if (playlist != null)
		{
			// The mode goes to both the local and the service playlist, so the change takes effect
			// whichever one is playing. It is also stored under PLAYLIST_MODE, which
			// getShuffleMode reads first.
			playlist.shuffleMode = mode;
		}

		Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
		if (serviceList != null)
		{
			serviceList.shuffleMode = mode;
		}

		SharedPreferences settings = getPrefs();
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so getShuffleMode sees the new value immediately.
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		if (audioService != null)
		{
			// The repeat mode goes to the service, the local playlist and the REPEAT_MODE
			// preference.
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		SharedPreferences settings = getPrefs();
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		// A stored name wins, and valueOf throws on a name that is not a ShuffleMode constant.
		// Without one, the mode comes from the local playlist, then the service, and otherwise is
		// SEQUENTIAL.
		Playlist.ShuffleMode mode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	// Brings a newly loaded playlist in line with the playlist the audio service is using
	private void updateFromServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.ensureInitialized();
				// When the service holds a copy of the same playlist that differs, the playing
				// position is carried over. The service's own index is used if it still points at
				// the service's current item. Otherwise that item is looked up in the new list,
				// first as an item and then by URI. For example, a current item found at 5 in the
				// new list sets index 5.
				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						// A service playing some other playlist is left untouched.
						return;
					}

					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOf(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes the player state and is then handed to the service with
				// the player type value 3.
				newPlaylist.playerState = audioService.getPlayerState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private boolean isCachedFileAvailable(String filePath)
	{
		// A null or empty name, or no bound cache service, counts as not available. Otherwise the
		// name is resolved through the cache service and checked on disk.
		return cacheService != null && filePath != null && filePath.length() > 0 && new File(cacheService.getCachedFilePath(filePath)).exists();
	}


	// Helper methods
	private SharedPreferences getPrefs()
	{
		// A shared preferences file holds the shuffle and repeat modes. Scroll data uses the
		// activity's own getPreferences file instead.
		return getSharedPreferences("com.pritafen.japanesemeditationmusic.AudioActivity", MODE_PRIVATE);
	}

	private static String getEventName()
	{
		// Evaluates to "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	private String getRingtoneTypeName(int type)
	{
		String typeName;
		// Accepts only the RingtoneManager values TYPE_ALARM (4), TYPE_NOTIFICATION (2) and
		// TYPE_RINGTONE (1). Any other value throws IllegalArgumentException.
		switch (type)
		{
			case 4:
			{
				typeName = getString(R.string.alarm_sound);
				break;
			}

			case 2:
			{
				typeName = getString(R.string.notification_sound);
				break;
			}

			case 1:
			{
				typeName = getString(R.string.ringtone);
				break;
			}

			default:
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}

		return typeName;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private boolean isWifiOnly()
	{
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// Returns true when no TelephonyManager is available or when the phone type is anything
		// other than PHONE_TYPE_NONE.
		return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private boolean canWriteSettings() {
		// Before Android M, writing system settings needs no runtime grant, so this is always true
		// there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	private void requestWriteSettings(int ringtoneType, int itemPosition) {
		// The request is stored before the dialog. OK opens the system write-settings screen for
		// this package with request code 50, and onActivityResult resumes from there. Cancel or
		// negative clears the request.
		pendingType = ringtoneType;
		pendingTrackIndex = itemPosition;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.pritafen.japanesemeditationmusic"));
						startActivityForResult(intent, 50);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						pendingType = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	private void refreshAdapter()
	{
		final RecyclerView listView = recyclerView;
		if (listView == null)
		{
			return;
		}

		// The first call creates the adapter. Later calls swap the playlist into the existing
		// adapter, so the view keeps its adapter instance.
		if (listView.getAdapter() == null)
		{
			listView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio248771));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		if (playlist != null && audioService != null)
		{
			// Used up once. The requested track plays only if the service is stopped, or paused on a
			// different playlist. A paused session of this same playlist is left alone.
			if (autoPlayTrack >= 0)
			{
				boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSameList))
				{
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				// Without a requested track, the first track auto-plays only on a fresh launch,
				// and only under the same stopped-or-paused-elsewhere rule.
				if (!autoPlayOnStart)
				{
					return;
				}

				boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSameList))
				{
					playTrackAt(0);
				}
			}

			// Cleared once a playlist and a service are both present, whether or not anything
			// played, so onServiceConnected does not auto-play a second time.
			autoPlayOnStart = false;
		}
	}

	private void restoreScrollPosition()
	{
		int listIndex = 0;

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// Defaults to row 0 when nothing is saved.
			listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveScrollPosition()
	{
		if (layoutManager != null)
		{
			// -1 means no row is fully visible, for example in an empty list, and is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);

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

	private void updateNowPlaying()
	{
		// Updates only while the service plays this playlist, so another activity's playback does
		// not overwrite these controls.
		if (audioService != null && isPlaylistActive())
		{
			if (audioService.hasTrack())
			{
				if (titleView == null)
				{
					setTitleText(audioService.getNowPlayingText());
				}

				int currentTimeMilliseconds = audioService.getPosition();
				// A position of -1 shows "0:00". Otherwise 65,000 ms is formatted by TimeFormatter.
				setTimeText((currentTimeMilliseconds != -1) ? TimeFormatter.format(currentTimeMilliseconds) : "0:00");
				// Any pending update is removed before a new one is posted, so only one per-second
				// loop runs.
				if (audioService.isPlaying() && currentTimeView != null)
				{
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
			else
			{
				setTimeText("0:00");
			}

			// Make sure the controls are showing the correct state
			updateControls(audioService.isPlaying());
		}
	}

	private void expandPlaylist()
	{
		// Ask the playlist manager to expand the playlist from the resources;
		// the result arrives in PlaylistManagerReceiver
		Intent intent = new Intent("com.pritafen.japanesemeditationmusic.Radio248771.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio248771_PlaylistManager.class);

		// Builds an empty playlist with the same name and id as onCreate's and hands it to the
		// manager through the static slot. The manager fills it from the resource arrays named in
		// the extras.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Radio248771/radio_playlist_8";
		builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Playlist loadedPlaylist = builder.build();

		Radio248771_PlaylistManager.setLoadedPlaylist(loadedPlaylist);

		intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.FILES_RES_ID", R.array.Radio248771_track_files);
		intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio248771_track_titles);
		intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio248771_track_descriptions);
		intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio248771_track_types);
		intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.FILENAME", "Radio248771_playlist.json");
		// SAVE_AFTER_EXPANDING has the manager write the file itself, which is why the
		// PLAYLIST_EXPANDED branch does not call savePlaylist.
		intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshSpinner();
	}

	private void startRefreshSpinner()
	{
		// With a menu item, its action view is swapped for the progress layout at once. Without
		// one, the request is remembered for onCreateOptionsMenu.
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);

			refreshSpinning = false;
		}
		else
		{
			refreshSpinning = true;
		}
	}

	private void stopRefreshSpinner()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}

		refreshSpinning = false;
	}

	private boolean isNewError(String errorInfo)
	{
		// True for a non-null value that differs from lastErrorHtml. A null value is never new.
		return errorInfo != null && !errorInfo.equals(lastErrorHtml);
	}

	private void applyToolbarColor(int initialColor)
	{
		// -1 takes the primary color of the toolbar_theme attribute when that theme resolves, and
		// otherwise leaves toolbarTint as it was.
		if (initialColor == -1)
		{
			int theme = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				toolbarTint = ThemeAttrs.getPrimaryColor(ThemeAttrs.getThemedContext(this, theme));
			}
		}
		else
		{
			toolbarTint = initialColor;
		}

		toolbarAccent = toolbarTint;

		int theme = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
		if (theme != 0)
		{
			// The accent derives from the tint through the same theme, or equals the tint when no
			// theme resolves.
			toolbarAccent = ThemeAttrs.getSecondaryColor(ThemeAttrs.getThemedContext(this, theme), toolbarTint);
		}

		ImageView buttonView;

		if ((buttonView = (ImageView) findViewById(R.id.play)) != null)
		{
			buttonView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
		if ((buttonView = (ImageView) findViewById(R.id.pause)) != null)
		{
			buttonView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}

		TextView textView;

		if ((textView = (TextView) findViewById(R.id.track_title)) != null)
		{
			textView.setTextColor(toolbarTint);
		}
		if ((textView = (TextView) findViewById(R.id.time_current)) != null)
		{
			textView.setTextColor(toolbarTint);
		}

		if ((buttonView = (ImageView) findViewById(R.id.stop)) != null)
		{
			buttonView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// The toast is created once with empty text, and later calls only replace the text.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The service comes from the binder's serviceReference, and the code below checks it
			// for null before use.
			audioService = ((AudioService) ((ServiceBinder) service).serviceReference.get());
			serviceBound = true;

			// Update the now playing display
			updateNowPlaying();

			// On connecting to a paused session of this playlist, the time display starts blinking
			// right away.
			if (audioService != null && isPlaylistActive() && (audioService.getPlayerState() == AudioService.PlayerState.Paused))
			{
				if (blinker != null)
				{
					blinker.start();
				}
			}

			if (playlist != null && audioService != null)
			{
				final Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						// When the service already plays this playlist, its instance replaces the
						// local one, so index and state changes made by the service appear in the
						// list.
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// A service with no playlist or an empty one is handed this activity's
					// playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}

				// Auto-play may start playback only when the service is stopped, or paused on
				// another playlist. A paused session of this playlist is left for the user to
				// resume.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() &&
				    !playlist.isSamePlaylist(audioService.getPlaylist()));
				if (autoPlayTrack >= 0)
				{
					// Tell the service to start playing the requested track
					if (canAutoPlay)
					{
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
					// A requested track takes priority, and both auto-play flags are used up even
					// when playback was not allowed.
					return;
				}

				if (autoPlayOnStart)
				{
					if (canAutoPlay)
					{
						playTrackAt(0);
					}
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the bound flag is cleared. audioService keeps its last reference, and
			// playTrackAt re-binds when it finds the flag false.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			// Assign the cache summary filenames
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDelete("Radio248771_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			serviceHelper = null;
		}
	};

	// Blinks the current time while playback is paused
	private BlinkController blinker = new BlinkController(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Updates the seekbar and current time once a second while playing
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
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
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}

				int position = audioService.getPosition();
				if (position != -1)
				{
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					setTimeText("0:00");
				}
				if (audioService.isPlaying())
				{
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.pritafen.japanesemeditationmusic.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.pritafen.japanesemeditationmusic.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Handles the playlist manager's results. A loaded or expanded playlist replaces the local
	 * one, and a missing saved copy triggers expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.pritafen.japanesemeditationmusic.Radio248771.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced, so it tells whether the service
				// had no playlist or was playing the old one. Only then is the service switched to
				// the new list.
				boolean matchingPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Radio248771_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateFromServicePlaylist(playlist);

					refreshAdapter();
					// A loaded playlist is saved again right away. The expanded branch skips this
					// because the manager saves after expanding.
					savePlaylist();

					if (matchingPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlaying();

					if (audioService != null && isPlaylistActive() && (audioService.getPlayerState() == AudioService.PlayerState.Paused))
					{
						if (blinker != null)
						{
							blinker.start();
						}
					}
				}
			}
			else if ("com.pritafen.japanesemeditationmusic.Radio248771.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved copy (missing, or older than the max age) falls back to building
				// the playlist from resources.
				expandPlaylist();
			}
			else if ("com.pritafen.japanesemeditationmusic.Radio248771.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean matchingPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Radio248771_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateFromServicePlaylist(playlist);

					refreshAdapter();

					if (matchingPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshSpinner();
			}
			else if ("com.pritafen.japanesemeditationmusic.Radio248771.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.pritafen.japanesemeditationmusic.Radio248771.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String item = intent.getStringExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.STATUS");
				if (item != null)
				{
					// valueOf throws for a status string that is not a PlaylistStatus name. Only
					// ERROR_EXPANDING acts, by stopping the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(item);

					switch (status)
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

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts about another playlist are ignored, so these controls only ever show this
			// playlist's playback.
			if (!isPlaylistActive())
			{
				// We're not playing this playlist, so don't update the controls
				return;
			}

			if ("com.pritafen.japanesemeditationmusic.broadcast.STATE_CHANGED".equals(action))
			{
				// Get the new state and act accordingly
				String item = intent.getStringExtra("com.pritafen.japanesemeditationmusic.extra.STATE");
				intent.getIntExtra("com.pritafen.japanesemeditationmusic.extra.PLAYER_TYPE", 0);

				// The STATE extra must be a PlayerState name. valueOf throws on null or on an
				// unknown name.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(item);
				switch (state)
				{
					case Paused:
					{
						// We got paused; update the controls
						updateControls(false);

						if (blinker != null)
						{
							blinker.start();
						}

						break;
					}

					case Playing:
					{
						// We got started or unpaused; update the controls
						updateNowPlaying();

						updateControls(true);
						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					}

					case Preparing:
					{
						// Update the title (in case it changed)
						if (audioService != null)
						{
							setTitleText(audioService.getNowPlayingText());
						}

						updateControls(true);

						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// Reset the seekbar and time counter
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setTimeText("0:00");

						break;
					}

					case Stopped:
					{
						// Reset the seekbar and time counter
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						updateControls(false);
						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// On stop the title is cleared, unless it already shows the no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTitleText("");
						}
						break;
					}

					default:
					{
						// Ignore other states
						break;
					}
				}

				// The list is redrawn after every state change, so each row can reflect the new
				// playing state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Refresh the list view
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.pritafen.japanesemeditationmusic.broadcast.POSITION_CHANGED".equals(action))
			{
				// Update the seekbar and current time labels
				if (seekBar != null)
				{
					// A missing SEEK_POSITION extra counts as 0. The seek bar moves only if it has
					// been looked up.
					int position = intent.getIntExtra("com.pritafen.japanesemeditationmusic.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("com.pritafen.japanesemeditationmusic.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.pritafen.japanesemeditationmusic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Get the new now playing text
				String nowPlayingText = intent.getStringExtra("com.pritafen.japanesemeditationmusic.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText != null && nowPlayingText.length() != 0)
				{
					// A non-empty text that arrives while the service is stopped is blanked,
					// unless the title already shows no_track. Missing or empty text shows the
					// no_track string.
					if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped)
					{
						// No track is playing so clear the text
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							nowPlayingText = "";
						}
					}
				}
				else
				{
					nowPlayingText = getString(R.string.no_track);
				}

				setTitleText(nowPlayingText);
			}
			else if ("com.pritafen.japanesemeditationmusic.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.pritafen.japanesemeditationmusic.broadcast.ERROR".equals(action))
			{
				// Show the message in the Now Playing area
				String errorMessage = intent.getStringExtra("com.pritafen.japanesemeditationmusic.extra.ERROR_MESSAGE");
				// Error text replaces the now-playing title, and a missing message leaves the
				// title unchanged.
				if (errorMessage != null)
				{
					setTitleText(errorMessage);
				}
			}
		}
	}
}
