package com.pritafen.japanesemeditationmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Radio248768Test {

    @Rule
    public final ScreenTestSupport screen = new ScreenTestSupport(ScreenTestSupport.STATION_PORTS);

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
}
