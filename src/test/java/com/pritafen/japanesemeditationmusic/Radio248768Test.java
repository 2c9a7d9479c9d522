package com.pritafen.japanesemeditationmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Radio248768Test {

    @Rule
    public final ScreenTestSupport screen = new ScreenTestSupport(ScreenTestSupport.STATION_PORTS);

    private static final String LINE = System.getProperty("line.separator");

    private AudioService player() {
        return screen.service(AudioService.class);
    }

    private void open() throws Exception {
        screen.open(R.string.Radio248768_activity_title);
    }

    @Test
    public void listShowsTheTracksAndReopeningReadsTheSavedPlaylist() throws Exception {
        open();
        assertEquals(List.of("Station 1", "Station 2", "Station 3"), screen.rowTitles());
        screen.close();

        File saved = screen.app.getFileStreamPath("Radio248768_playlist.json");
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        Files.write(saved.toPath(), json.replace("Station 2", "Saved station").getBytes(StandardCharsets.UTF_8));
        open();
        assertEquals(List.of("Station 1", "Saved station", "Station 3"), screen.rowTitles());
    }

    @Test
    public void tappingARowPlaysThatTrack() throws Exception {
        open();
        screen.tapRow(1);
        screen.idleFor(2100);

        assertTrue(player().isPlaying());
        assertEquals("http://localhost:18002/stream", player().getCurrentItem().uri);
        assertTrue(screen.isShown(R.id.pause));
        assertFalse(screen.isShown(R.id.play));
        assertEquals("Station 2", screen.text(R.id.track_title));
        assertEquals("0:02", screen.text(R.id.time_current));
    }

    @Test
    public void pauseShowsPausedAndPlayResumes() throws Exception {
        open();
        screen.tapRow(0);
        screen.idleFor(2100);
        screen.click(R.id.pause);

        assertTrue(player().isPaused());
        assertTrue(screen.isShown(R.id.play));
        assertFalse(screen.isShown(R.id.pause));

        screen.click(R.id.play);
        screen.idleFor(1000);
        assertTrue(player().isPlaying());
        assertEquals("http://localhost:18001/stream", player().getCurrentItem().uri);
        assertEquals("0:03", screen.text(R.id.time_current));
    }

    @Test
    public void stopStops() throws Exception {
        open();
        screen.tapRow(0);
        screen.idleFor(1100);
        screen.click(R.id.stop);

        assertTrue(player().isStopped());
        assertTrue(screen.isShown(R.id.play));
        assertEquals("", screen.text(R.id.track_title));
        assertEquals("0:00", screen.text(R.id.time_current));
    }

    @Test
    public void nextAndPreviousMoveToTheNeighbouringTrack() throws Exception {
        open();
        screen.tapRow(1);
        screen.click(R.id.next);
        assertEquals("http://localhost:18003/stream", player().getCurrentItem().uri);
        assertEquals("Station 3", screen.text(R.id.track_title));

        screen.click(R.id.prev);
        screen.click(R.id.prev);
        assertEquals("http://localhost:18001/stream", player().getCurrentItem().uri);
        assertEquals("Station 1", screen.text(R.id.track_title));
    }

    @Test
    public void repeatAndShuffleFromTheMenuAreKept() throws Exception {
        open();
        screen.tapRow(0);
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
    public void refreshReloadsThePlaylist() throws Exception {
        open();
        screen.close();
        File saved = screen.app.getFileStreamPath("Radio248768_playlist.json");
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        Files.write(saved.toPath(), json.replace("Station 3", "Old station").getBytes(StandardCharsets.UTF_8));
        open();
        assertEquals("Old station", screen.rowTitles().get(2));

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
        assertNotNull(screen.list().findViewHolderForAdapterPosition(2));
    }

    @Test
    public void shareOffersTheListeningToText() throws Exception {
        open();
        screen.tapRow(1);
        screen.menu(R.id.share);

        Intent share = screen.nextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Station 2 http://localhost:18002/stream", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOnAStreamShowsTheStationsStatisticsAlsoAfterTurningTheDevice() throws Exception {
        open();
        try (Socket listener = new Socket(InetAddress.getLoopbackAddress(), 18002)) {
            listener.getOutputStream().write("GET /stream HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            listener.getInputStream().read();
            showTrackInfo(1);
        }

        assertEquals("Station 2" + LINE + LINE + "Tone 550 Hz", screen.dialogText(R.id.title_text));
        assertEquals("Server online" + LINE + "Listeners: 1 (1 unique)" + LINE + "Peak listeners: 1" + LINE
                + "Max listeners: 32" + LINE + "Bitrate: 64 kbps", screen.dialogText(R.id.shoutcast_text));
        assertEquals("Live stream of the stand-in radio on port 18002", screen.dialogText(R.id.description_text));

        screen.rotate();
        assertEquals("Station 2" + LINE + LINE + "Tone 550 Hz", screen.dialogText(R.id.title_text));
        assertEquals("Live stream of the stand-in radio on port 18002", screen.dialogText(R.id.description_text));
    }

    @Test
    public void aStreamWithoutStatisticsShowsTitleAndDescriptionAndIsNotAskedAgain() throws Exception {
        List<String> asked = screen.answerNotFound(18003);
        open();
        showTrackInfo(2);
        assertEquals("Station 3", screen.dialogText(R.id.title_text));
        assertEquals("", screen.dialogText(R.id.shoutcast_text));
        assertEquals("Live stream of the stand-in radio on port 18003", screen.dialogText(R.id.description_text));
        screen.pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        showTrackInfo(2);
        assertEquals("Station 3", screen.dialogText(R.id.title_text));
        assertEquals("", screen.dialogText(R.id.shoutcast_text));
        assertEquals(List.of("/7.html"), asked);
    }

    @Test
    public void upReturnsToTheHomeScreen() throws Exception {
        open();
        screen.up();

        assertEquals(HomeActivity.class.getName(), screen.nextStartedActivity().getComponent().getClassName());
        assertTrue(screen.screen().isFinishing());
    }

    /** Asks for the row's track info and waits for the info dialog. */
    private void showTrackInfo(int position) throws Exception {
        screen.contextMenu(position, R.string.audio_context_menu_track_info);
        screen.waitFor(() -> screen.dialog() != null && screen.dialog().findViewById(R.id.title_text) != null);
    }
}
