/*
 * Exercises AudioService and SetRingtoneService directly, without a screen. setUp gives the shadow
 * media player one-second media for the asset and both URLs, records every local broadcast the
 * services send, creates the service and hands it a three-track playlist of one asset and two
 * remote files. Tests drive the service with start intents through send, which also runs the main
 * looper, and read what was broadcast, in order, through takeBroadcasts, which empties the record.
 * The last two tests run SetRingtoneService on an asset and check the broadcast it sends and the
 * default notification sound it leaves.
 */
package com.pritafen.japanesemeditationmusic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Package prefix joined to every action, extra and class name the services are addressed by.
     */
    private static final String PREFIX = "com.pritafen.japanesemeditationmusic.";
    /** An asset of the Audio458025 screen and two remote files. */
    private static final String FOLDER = "Audio458025/playlist_0";
    /**
     * Index 0 is an asset file name under FOLDER, indices 1 and 2 are URLs; the playlist built in
     * setUp pairs them with the sources asset, remote, remote.
     */
    private static final String[] URLS = {
            "tone_220.wav", "http://localhost:18001/two.mp3", "http://localhost:18001/three.mp3"};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver registered in setUp and emptied by takeBroadcasts.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // The player's file descriptor sources (the assets) are all one source to the shadow.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // MediaInfo(1000, 0) is a one-second duration with no preparation delay; the preparing
        // test later gives URLS[1] a 500 ms delay instead.
        for (String url : new String[]{"asset", URLS[1], URLS[2]}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        // Ringtone results use the SetRingtoneService. prefix rather than broadcast., but land in
        // the same list.
        filter.addAction(PREFIX + "SetRingtoneService.RINGTONE_SET");
        filter.addAction(PREFIX + "SetRingtoneService.ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        // Created but not started; each test's first send delivers the first start command.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        // Descriptions are blank, and the playlist id is the Audio458025 class name, which the
        // notification's content intent is checked against.
        playlist = new Playlist.PlaylistExpander("com.pritafen.japanesemeditationmusic.Audio458025", FOLDER)
                .expand(URLS, new String[]{"One", "Two", "Three"}, new String[]{"", "", ""},
                        new String[]{"asset", "remote", "remote"})
                .build();
        service.setPlaylist(playlist);
    }

    /**
     * A null trackIndex sends the action without a TRACK_INDEX extra, as pause and next do; idling
     * the main looper afterwards lets posted work and broadcasts run before the test reads state.
     */
    private void send(String action, Integer trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (trackIndex != null) {
            intent.putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex.intValue());
        }
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The broadcasts since the last call, each as its action's last word and its main extra. */
    private List<String> takeBroadcasts() {
        // Idled first so broadcasts still queued are delivered before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> seen = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            // For example the action ending in STATE_CHANGED with STATE "Playing" becomes
            // "STATE_CHANGED Playing", while TRACK_CHANGED has no ERROR_MESSAGE extra and stays
            // bare.
            String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            String extra = intent.getStringExtra(PREFIX + "extra." + (action.equals("STATE_CHANGED") ? "STATE"
                    : action.equals("NOW_PLAYING_TEXT_CHANGED") ? "NOW_PLAYING_TEXT" : "ERROR_MESSAGE"));
            seen.add(extra == null ? action : action + " " + extra);
        }
        broadcasts.clear();
        return seen;
    }

    @Test
    public void playStartsTheTrackAndTellsTheScreens() {
        send(service.getPlayAction(), 0);

        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
        assertEquals("One", service.getNowPlayingText());
        assertFalse(service.isStreaming());
        // The order is asserted: Preparing, then the track and text changes, then Playing.
        assertEquals(List.of("STATE_CHANGED Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED One",
                "STATE_CHANGED Playing"), takeBroadcasts());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's intent opens the playlist's screen, marked fromNotification and with
        // no AutoPlayTrack extra.
        Intent opened = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(playlist.id, opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("fromNotification", false));
        assertFalse(opened.hasExtra("AutoPlayTrack"));
    }

    @Test
    public void theCacheSaversForegroundLeavesThePlaybackNotification() {
        send(service.getPlayAction(), 0);

        // The cache saver is created, started and destroyed in one chain; the playback
        // notification titled "One" must still be among those posted afterwards.
        Robolectric.buildService(AudioCacheSaver.class).create().startCommand(0, 1).destroy();

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> titles = new ArrayList<String>();
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            titles.add(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        }
        assertTrue(titles.toString(), titles.contains("One"));
    }

    @Test
    public void playOfThePausedTrackResumesIt() {
        send(service.getPlayAction(), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        send(service.getPauseAction(), null);
        assertTrue(service.isPaused());
        // Emptied so the assertion below sees only the broadcasts of the resume.
        takeBroadcasts();

        send(service.getPlayAction(), 0);

        // Resuming sends only STATE_CHANGED Playing, with no Preparing or TRACK_CHANGED, and keeps
        // the position.
        assertEquals(List.of("STATE_CHANGED Playing"), takeBroadcasts());
        assertTrue(service.getPosition() >= 400);
    }

    @Test
    public void aPauseWhileTheTrackIsPreparingHoldsItUntilPlay() {
        // Track 1 now takes 500 ms to prepare, so the pause and play sends below all land while it
        // is still preparing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URLS[1]), new ShadowMediaPlayer.MediaInfo(1000, 500));
        send(service.getPlayAction(), 1);
        send(service.getPauseAction(), null);
        assertTrue(service.isPaused());
        send(service.getPlayAction(), 1);
        // Play on the paused, still-preparing track goes back to Preparing rather than straight to
        // Playing.
        assertEquals(AudioService.PlayerState.Preparing, service.getPlayerState());
        send(service.getPauseAction(), null);

        // 600 ms outlasts the 500 ms preparation; the pause sent during it keeps the track paused
        // at position 0 instead of starting it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(service.isPaused());
        assertEquals(0, service.getPosition());
        takeBroadcasts();

        send(service.getPlayAction(), 1);
        assertEquals(List.of("STATE_CHANGED Playing"), takeBroadcasts());
    }

    @Test
    public void nextWrapsOnlyWhenRepeatingAllAndCompletionFollowsTheRepeatMode() {
        send(service.getPlayAction(), 2);
        // With repeat off, next on the last track, index 2, stays there and keeps playing.
        send(service.getNextAction(), null);
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Repeating all tracks, next from index 2 wraps to 0.
        send(service.getNextAction(), null);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("One", service.getNowPlayingText());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        takeBroadcasts();
        // 1100 ms outlasts the one-second track so it completes; repeating one track restarts
        // index 0 with the full Preparing-to-Playing sequence.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(List.of("STATE_CHANGED Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED One",
                "STATE_CHANGED Playing"), takeBroadcasts());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 2);
        // With repeat off, the last track completing stops the service and shows the no_track
        // text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(service.isStopped());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
    }

    @Test
    public void aTrackThatEndsAfterAScreenHandedOverNoPlaylistStops() {
        send(service.getPlayAction(), 0);
        // The playlist is cleared while track 0 plays, so when it completes 1100 ms later there is
        // nothing to move on to and the service must stop.
        service.setPlaylist(null);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));

        assertTrue(service.isStopped());
    }

    @Test
    public void aSourceThatFailsStopsAndThenReportsTheError() {
        // Setting URLS[1] as the data source now throws this IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URLS[1]), new IOException("unreachable"));

        send(service.getPlayAction(), 1);

        List<String> seen = takeBroadcasts();
        // Only the last two broadcasts are pinned: Stopped, then ERROR carrying unable_to_play
        // formatted with the track's title "Two".
        assertEquals(List.of("STATE_CHANGED Stopped", "ERROR " + app.getString(R.string.unable_to_play, "Two")),
                seen.subList(seen.size() - 2, seen.size()));
        assertFalse(service.hasTrack());
        // With no track the position reads -1.
        assertEquals(-1, service.getPosition());
    }

    /**
     * Asks for the asset named file under folder to become the notification sound.
     */
    private Intent ringtoneIntent(String folder, String file) {
        return new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "SetRingtoneService.AUDIO_ITEM",
                        new AudioItem(file, "Tone", "", AudioItem.Source.ASSET))
                .putExtra(PREFIX + "SetRingtoneService.AUDIO_FOLDER", folder)
                .putExtra(PREFIX + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
    }

    @Test
    public void setRingtoneServiceMakesTheCopiedAssetTheDefaultSound() throws Exception {
        Robolectric.buildIntentService(SetRingtoneService.class, ringtoneIntent(FOLDER, URLS[0]))
                .create().handleIntent();

        // A successful set sends only RINGTONE_SET.
        assertEquals(List.of("RINGTONE_SET"), takeBroadcasts());
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        // The MediaStore row behind the new default gives the copy's path and flag; the copy must
        // sit in a folder named Environment.DIRECTORY_NOTIFICATIONS, match the asset byte for byte
        // and have IS_NOTIFICATION set to 1.
        try (Cursor entry = app.getContentResolver().query(sound, new String[]{MediaStore.MediaColumns.DATA,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION}, null, null, null);
             InputStream asset = app.getAssets().open(FOLDER + "/" + URLS[0])) {
            assertTrue(entry.moveToFirst());
            File copy = new File(entry.getString(0));
            assertEquals(Environment.DIRECTORY_NOTIFICATIONS, copy.getParentFile().getName());
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
            assertEquals(1, entry.getInt(1));
        }
    }

    @Test
    public void aMissingAssetIsNotSetAsRingtone() {
        // An asset path with no file sends only ERROR and leaves the notification sound unset.
        Robolectric.buildIntentService(SetRingtoneService.class, ringtoneIntent("nowhere", "none.ogg"))
                .create().handleIntent();

        assertEquals(List.of("ERROR"), takeBroadcasts());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
