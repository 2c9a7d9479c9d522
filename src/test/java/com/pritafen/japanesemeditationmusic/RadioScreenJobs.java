/*
 * Tests every job of one radio screen through the ScreenTestSupport rule, which starts three
 * station servers on ports 18001 to 18003 for each test. Each test opens the screen from the home
 * screen, drives rows, buttons and menus, and checks AudioService's state, the shown texts, the
 * saved preferences and the saved playlist file. A subclass passes the screen name. That name
 * finds the home-screen title resource "<name>_activity_title" and the private file
 * "<name>_playlist.json", so the same tests run for every screen that shows the same texts.
 */
package com.pritafen.japanesemeditationmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * Each job of a radio screen, opened from the home screen; its stations are the stand-in's. The
 * radio screens whose jobs show the same texts run these tests through a subclass that names the
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RadioScreenJobs {

    /** The screen's class name: it names its title and its playlist file. */
    private final String screenName;

    /**
     * The name must match a string resource "<name>_activity_title"; otherwise getIdentifier
     * yields 0 and opening the screen fails when that title is looked up.
     */
    protected RadioScreenJobs(String screenName) {
        this.screenName = screenName;
    }

    /**
     * JUnit needs the rule field to be public. Before each test it binds the screen to the one
     * AudioService instance, and after each test it destroys the screen and services and closes
     * the servers.
     */
    @Rule
    public final ScreenTestSupport screen = new ScreenTestSupport(ScreenTestSupport.STATION_PORTS);

    /**
     * This is the same instance whose binder the rule hands to the screen's binds, so its state is
     * the screen's player.
     */
    private AudioService player() {
        return screen.service(AudioService.class);
    }

    private int title() {
        return screen.app.getResources().getIdentifier(screenName + "_activity_title", "string", screen.app.getPackageName());
    }

    /** Opens the screen; a fresh start plays the first station. */
    private void open() throws Exception {
        // A fresh start plays index 0, the server on port 18001, whose title is "Station 1".
        screen.open(title());
        assertEquals("Station 1", screen.text(R.id.track_title));
    }

    /** The screen's saved playlist file, as JSON. */
    private String savedPlaylist() throws Exception {
        File saved = screen.app.getFileStreamPath(screenName + "_playlist.json");
        return new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
    }

    /** Opens the screen, leaves it, and opens it again with its saved playlist edited. */
    private void reopenWithSavedTitle(String title) throws Exception {
        // Closing first lets the screen write its playlist file, which is then read back. Only
        // "Station 2" is replaced, so a later title shows whether the list came from the file or
        // was rebuilt from the track arrays.
        open();
        screen.close();
        File saved = screen.app.getFileStreamPath(screenName + "_playlist.json");
        Files.write(saved.toPath(), savedPlaylist().replace("Station 2", title).getBytes(StandardCharsets.UTF_8));
        screen.open(title());
    }

    @Test
    public void listShowsTheTracksAndReopeningReadsTheSavedPlaylist() throws Exception {
        open();
        assertEquals(List.of("Station 1", "Station 2", "Station 3"), screen.rowTitles());
        screen.close();

        reopenWithSavedTitle("Saved station");
        assertEquals(List.of("Station 1", "Saved station", "Station 3"), screen.rowTitles());
    }

    /** The screen waits for its playlist manager only while that loads or expands the list. */
    @Test
    public void openingWhileThePlaylistManagerSavesLoadsTheList() throws Exception {
        // Marks the playlist manager as saving in its own preferences file. The screen is expected
        // to load the list anyway rather than wait, since it waits only while the manager loads or
        // expands.
        screen.app.getSharedPreferences("com.pritafen.japanesemeditationmusic." + screenName + ".PlaylistManager",
                Context.MODE_PRIVATE).edit().putString("STATUS", "SAVING").commit();
        open();
        assertEquals(List.of("Station 1", "Station 2", "Station 3"), screen.rowTitles());
    }

    @Test
    public void tappingARowPlaysThatTrack() throws Exception {
        open();
        screen.tapRow(1);
        // 2100 ms of shadow clock pass. The shown time is in whole seconds, so it reads 0:02.
        screen.idleFor(2100);

        // Row 1 is the second station, on port 18002.
        assertEquals("http://localhost:18002/stream", player().getCurrentItem().uri);
        assertTrue(player().isPlaying());
        assertTrue(screen.isShown(R.id.pause));
        assertFalse(screen.isShown(R.id.play));
        assertEquals("Station 2", screen.text(R.id.track_title));
        assertEquals("0:02", screen.text(R.id.time_current));
    }

    @Test
    public void pauseBlinksThePausedTimeAndPlayResumes() throws Exception {
        open();
        // 3100 ms of play, so pausing holds the time at 0:03.
        screen.idleFor(3100);
        screen.click(R.id.pause);
        assertTrue(player().isPaused());
        assertTrue(screen.isShown(R.id.play));
        assertFalse(screen.isShown(R.id.pause));
        boolean timeShown = screen.isShown(R.id.time_current);
        // Half a second later the time's visibility has flipped, which is the pause blink.
        screen.idleFor(500);
        assertNotEquals("the paused time blinks", timeShown, screen.isShown(R.id.time_current));
        // At 3600 ms the paused time still reads 0:03 because it does not advance while paused.
        screen.idleFor(1500);
        assertEquals("0:03", screen.text(R.id.time_current));

        screen.click(R.id.play);
        screen.idleFor(1000);
        assertTrue(player().isPlaying());
        assertTrue(screen.isShown(R.id.pause));
        assertEquals("Station 1", screen.text(R.id.track_title));
        // Playback resumes from the held position: 3 s plus the 1000 ms just idled gives 0:04.
        assertEquals("0:04", screen.text(R.id.time_current));
        // Once playing, the blink stops, so the time stays shown across two 500 ms steps.
        for (int tick = 0; tick < 2; tick++) {
            screen.idleFor(500);
            assertTrue("the running time stays shown", screen.isShown(R.id.time_current));
        }
    }

    @Test
    public void stopStops() throws Exception {
        open();
        screen.idleFor(2100);
        screen.click(R.id.stop);

        assertTrue(player().isStopped());
        assertTrue(screen.isShown(R.id.play));
        // Stopping clears the title and resets the time to 0:00 rather than keeping the position.
        assertEquals("", screen.text(R.id.track_title));
        assertEquals("0:00", screen.text(R.id.time_current));
    }

    @Test
    public void nextAndPreviousMoveToTheNeighbouringTrack() throws Exception {
        open();
        // Next moves from index 0 to index 1 (port 18002), and prev returns to index 0 with
        // playback still running.
        screen.click(R.id.next);
        assertEquals("Station 2", screen.text(R.id.track_title));
        assertEquals("http://localhost:18002/stream", player().getCurrentItem().uri);

        screen.click(R.id.prev);
        assertEquals("Station 1", screen.text(R.id.track_title));
        assertTrue(player().isPlaying());
    }

    @Test
    public void repeatAndShuffleFromTheOptionsMenuAreSetAndKept() throws Exception {
        open();
        // menu() fails if the entry, or a submenu holding it, is not visible before it is
        // performed.
        screen.menu(R.id.repeat_mode_all);
        screen.menu(R.id.shuffle_mode_on);

        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        SharedPreferences prefs = screen.app.getSharedPreferences(
                "com.pritafen.japanesemeditationmusic.AudioActivity", Context.MODE_PRIVATE);
        // The modes are saved under the enum constant names in the AudioActivity preferences file.
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));

        // Refresh rebuilds the playlist, and the rebuilt one takes its shuffle mode from the saved
        // preference.
        screen.menu(R.id.refresh);
        assertEquals("the reloaded playlist keeps the saved shuffle mode", Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
    }

    @Test
    public void refreshReloadsThePlaylistFromTheTrackArrays() throws Exception {
        // Opens the screen on an edited file that renames Station 2 and then refreshes. The
        // arrays' title coming back, both on screen and in the file, shows that the list was
        // rebuilt and saved again.
        reopenWithSavedTitle("Saved station");
        screen.menu(R.id.refresh);

        assertEquals(List.of("Station 1", "Station 2", "Station 3"), screen.rowTitles());
        assertTrue("the expanded playlist is saved", savedPlaylist().contains("Station 2"));
    }

    @Test
    @Config(qualifiers = "w320dp-h260dp")
    public void goToCurrentTrackBringsThePlayingRowIntoView() throws Exception {
        open();
        screen.tapRow(2);
        screen.list().scrollToPosition(0);
        screen.settle();
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, which here
        // means off screen.
        assertNull(screen.list().findViewHolderForAdapterPosition(2));

        screen.menu(R.id.goto_current_track);
        screen.settle();
        assertNotNull(screen.list().findViewHolderForAdapterPosition(2));
    }

    @Test
    public void shareOffersTheListeningToText() throws Exception {
        open();
        screen.menu(R.id.share);

        Intent shared = screen.nextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // The shared text is "Listening to", then the current title, then its URI.
        assertEquals("Listening to Station 1 http://localhost:18001/stream", shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOnAStreamShowsTheStationsStatistics() throws Exception {
        open();
        screen.trackInfo(0);

        // The station's stream title is appended after a blank line. Station tones are 440 + 110 ×
        // index Hz, so index 0 gives 440 Hz.
        assertEquals("Station 1\n\nTone 440 Hz", screen.dialogText(R.id.title_text));
        // Max listeners is 32 because the rule creates each station with that limit.
        assertEquals("Server online\nListeners: 0 (0 unique)\nPeak listeners: 0\nMax listeners: 32\nBitrate: 64 kbps",
                screen.dialogText(R.id.shoutcast_text));
        assertEquals("Live stream of the stand-in radio on port 18001", screen.dialogText(R.id.description_text));
    }

    @Test
    public void aStreamWithoutStatisticsShowsTitleAndDescriptionAndIsNotAskedAgain() throws Exception {
        // The server on 18002 now answers 404 to everything, and the returned list records each
        // path asked for.
        List<String> asked = screen.answerNotFound(18002);
        open();
        screen.trackInfo(1);
        assertEquals("Station 2", screen.dialogText(R.id.title_text));
        // The statistics view is hidden, which dialogText reports as "".
        assertEquals("", screen.dialogText(R.id.shoutcast_text));
        assertEquals("Live stream of the stand-in radio on port 18002", screen.dialogText(R.id.description_text));
        screen.pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        screen.trackInfo(1);
        assertEquals("Station 2", screen.dialogText(R.id.title_text));
        // The second Track info asks nothing new, so the failed statistics lookup is made only
        // once.
        assertEquals(List.of("/7.html"), asked);
    }

    @Test
    public void turningTheDeviceShowsTheTrackInfoAgain() throws Exception {
        open();
        screen.trackInfo(2);
        screen.rotate();

        assertNotNull(screen.dialog());
        // Index 2 gives 440 + 110 × 2 = 660 Hz. The dialog is rebuilt with the same station after
        // the screen is recreated.
        assertEquals("Station 3\n\nTone 660 Hz", screen.dialogText(R.id.title_text));
        assertEquals("Live stream of the stand-in radio on port 18003", screen.dialogText(R.id.description_text));
    }

    @Test
    public void upReturnsToTheHomeScreen() throws Exception {
        open();
        screen.up();

        // Up starts the home screen and finishes this one.
        assertEquals(HomeActivity.class.getName(), screen.nextStartedActivity().getComponent().getClassName());
        assertTrue(screen.screen().isFinishing());
    }
}
