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
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** Each job of the radio screen Radio248772, opened from the home screen; its stations are the stand-in's. */
@RunWith(RobolectricTestRunner.class)
public class Radio248772Test {

    @Rule
    public final ScreenTestSupport screen = new ScreenTestSupport(ScreenTestSupport.STATION_PORTS);

    private AudioService player() {
        return screen.service(AudioService.class);
    }

    private void open() throws Exception {
        screen.open(R.string.Radio248772_activity_title);
    }

    /** Opens the screen, leaves it, and opens it again with its saved playlist edited. */
    private void reopenWithSavedTitle(String title) throws Exception {
        open();
        screen.close();
        File saved = screen.app.getFileStreamPath("Radio248772_playlist.json");
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        Files.write(saved.toPath(), json.replace("Station 2", title).getBytes(StandardCharsets.UTF_8));
        open();
    }

    private void openAndPlay(int row) throws Exception {
        open();
        screen.tapRow(row);
        screen.idleFor(1100);
    }

    /** Long-presses the row for Track info and waits for the lookup's dialog. */
    private void trackInfo(int row) throws Exception {
        screen.contextMenu(row, R.string.audio_context_menu_track_info);
        screen.waitFor(() -> screen.dialog() != null && screen.dialog().findViewById(R.id.title_text) != null);
    }

    @Test
    public void listShowsTheTracksAndReopeningReadsTheSavedPlaylist() throws Exception {
        open();
        assertEquals(List.of("Station 1", "Station 2", "Station 3"), screen.rowTitles());
        screen.close();

        reopenWithSavedTitle("Saved station");
        assertEquals(List.of("Station 1", "Saved station", "Station 3"), screen.rowTitles());
    }

    @Test
    public void tappingARowPlaysThatTrack() throws Exception {
        openAndPlay(1);
        screen.idleFor(1000);

        assertEquals(AudioService.PlayerState.Playing, player().getPlayerState());
        assertEquals("http://localhost:18002/stream", player().getCurrentItem().uri);
        assertTrue(screen.isShown(R.id.pause));
        assertFalse(screen.isShown(R.id.play));
        assertEquals("Station 2", screen.text(R.id.track_title));
        assertEquals("0:02", screen.text(R.id.time_current));
    }

    @Test
    public void pauseShowsPausedAndPlayResumes() throws Exception {
        openAndPlay(1);
        screen.click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, player().getPlayerState());
        assertTrue(screen.isShown(R.id.play));
        assertFalse(screen.isShown(R.id.pause));
        boolean timeShown = screen.isShown(R.id.time_current);
        screen.idleFor(500);
        assertNotEquals("the paused time blinks", timeShown, screen.isShown(R.id.time_current));

        screen.click(R.id.play);
        assertTrue(player().isPlaying());
        assertEquals("http://localhost:18002/stream", player().getCurrentItem().uri);
        assertTrue(screen.isShown(R.id.pause));
        for (int tick = 0; tick < 2; tick++) {
            screen.idleFor(500);
            assertTrue("the running time stays shown", screen.isShown(R.id.time_current));
        }
    }

    @Test
    public void stopStops() throws Exception {
        openAndPlay(1);
        screen.click(R.id.stop);

        assertTrue(player().isStopped());
        assertTrue(screen.isShown(R.id.play));
        assertEquals("", screen.text(R.id.track_title));
        assertEquals("0:00", screen.text(R.id.time_current));
    }

    @Test
    public void nextAndPreviousMoveToTheNeighbouringTrack() throws Exception {
        openAndPlay(1);
        screen.click(R.id.next);
        assertEquals("http://localhost:18003/stream", player().getCurrentItem().uri);
        assertEquals("Station 3", screen.text(R.id.track_title));

        screen.click(R.id.prev);
        screen.click(R.id.prev);
        assertEquals("http://localhost:18001/stream", player().getCurrentItem().uri);
        assertEquals("Station 1", screen.text(R.id.track_title));
        assertTrue(player().isPlaying());
    }

    @Test
    public void repeatAndShuffleFromTheOptionsMenuAreSetAndKept() throws Exception {
        openAndPlay(0);
        screen.menu(R.id.repeat_mode_single);
        screen.menu(R.id.shuffle_mode_on);

        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        SharedPreferences prefs = screen.app.getSharedPreferences(
                "com.pritafen.japanesemeditationmusic.AudioActivity", Context.MODE_PRIVATE);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
    }

    @Test
    public void refreshReloadsThePlaylistFromTheTrackArrays() throws Exception {
        reopenWithSavedTitle("Saved station");
        screen.menu(R.id.refresh);

        assertEquals(List.of("Station 1", "Station 2", "Station 3"), screen.rowTitles());
    }

    @Test
    @Config(qualifiers = "w320dp-h260dp")
    public void goToCurrentTrackBringsThePlayingRowIntoView() throws Exception {
        open();
        screen.tapRow(2);
        screen.list().scrollToPosition(0);
        screen.settle();
        assertNull(screen.list().findViewHolderForAdapterPosition(2));

        screen.menu(R.id.goto_current_track);
        screen.settle();
        assertNotNull(screen.list().findViewHolderForAdapterPosition(2));
    }

    @Test
    public void shareOffersTheListeningToText() throws Exception {
        openAndPlay(1);
        screen.menu(R.id.share);

        Intent shared = screen.nextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(screen.app.getString(R.string.listening_to, "Station 2") + " http://localhost:18002/stream",
                shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOnAStreamShowsTheStationsStatistics() throws Exception {
        try (InputStream listener = new URL("http://localhost:18003/stream").openStream()) {
            listener.read();
            open();
            trackInfo(2);
        }
        assertEquals("Station 3\n\nTone 660 Hz", screen.dialogText(R.id.title_text));
        assertEquals("Server online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMax listeners: 32\nBitrate: 64 kbps",
                screen.dialogText(R.id.shoutcast_text));
        assertEquals("Live stream of the stand-in radio on port 18003", screen.dialogText(R.id.description_text));
    }

    @Test
    public void aStreamWithoutStatisticsShowsTitleAndDescriptionAndIsNotAskedAgain() throws Exception {
        List<String> asked = screen.answerNotFound(18001);
        open();
        trackInfo(0);
        assertEquals("Station 1", screen.dialogText(R.id.title_text));
        assertEquals("", screen.dialogText(R.id.shoutcast_text));
        assertEquals("Live stream of the stand-in radio on port 18001", screen.dialogText(R.id.description_text));
        screen.pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        trackInfo(0);
        assertEquals("Station 1", screen.dialogText(R.id.title_text));
        assertEquals(List.of("/7.html"), asked);
    }

    @Test
    public void turningTheDeviceWithTheInfoDialogOpenShowsItAgain() throws Exception {
        open();
        trackInfo(1);
        screen.rotate();

        assertNotNull(screen.dialog());
        assertEquals("Station 2\n\nTone 550 Hz", screen.dialogText(R.id.title_text));
        assertEquals("Live stream of the stand-in radio on port 18002", screen.dialogText(R.id.description_text));
    }

    @Test
    public void upReturnsToTheHomeScreen() throws Exception {
        open();
        screen.up();

        assertEquals(HomeActivity.class.getName(), screen.nextStartedActivity().getComponent().getClassName());
        assertTrue(screen.screen().isFinishing());
    }
}
