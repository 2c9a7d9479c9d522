/*
 * Each test starts from a freshly created service, a receiver that records the local broadcasts in
 * order, and a placeholder set as the manager's static current playlist. That static playlist is
 * shared state, which every test resets. handle calls onHandleIntent on the test thread and then
 * idles the main looper, because LocalBroadcastManager delivers through a main-thread handler;
 * without the idle the recorded list would stay empty. The tests check the broadcast sequence and
 * STATUS extras for an expand and save followed by a load, for a load with no file or a stale
 * file, and for a cancel queued before an expand.
 */
package com.pritafen.japanesemeditationmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives Audio458025_PlaylistManager through its own intents, as Audio458025 sends them: CANCEL
 * through onStartCommand, the work intents through onHandleIntent as the worker thread runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio458025_PlaylistManagerTest {

    /**
     * Actions are built as PREFIX plus action. or broadcast., while extras use the separate EXTRA
     * prefix; both must match the manager's strings exactly.
     */
    private static final String PREFIX = "com.pritafen.japanesemeditationmusic.Audio458025.PlaylistManager.";
    private static final String EXTRA = "com.pritafen.japanesemeditationmusic.PlaylistManager.extra.";
    /**
     * The file lives in the app's private files, where getFileStreamPath finds it.
     */
    private static final String FILE = "Audio458025_playlist.json";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds.
     */
    private static final long ONE_DAY = 86400000L;

    private Audio458025_PlaylistManager manager;
    private final List<Intent> broadcasts = new ArrayList<Intent>();

    @Before
    public void setUp() {
        // Only onCreate runs here; the tests then call onStartCommand and onHandleIntent
        // themselves instead of starting the service.
        manager = Robolectric.buildService(Audio458025_PlaylistManager.class).create().get();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // Intents without categories still match this filter; the category only lets broadcasts
        // that carry DEFAULT match as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(manager).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The screen's placeholder before EXPAND: its name and id, no tracks.
        Playlist.PlaylistExpander placeholder = new Playlist.PlaylistExpander(manager);
        placeholder.name = "Audio458025/playlist_0";
        placeholder.id = "com.pritafen.japanesemeditationmusic.Audio458025";
        Audio458025_PlaylistManager.setCurrentPlaylist(placeholder.build());
    }

    @Test
    public void expandSavesTheFileAndLoadGivesTheSameItems() throws Exception {
        // Expanding with SAVE_AFTER_EXPANDING set must give exactly these two broadcasts, in this
        // order.
        handle(expandIntent());
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions());
        Playlist expanded = Audio458025_PlaylistManager.getCurrentPlaylist();
        // The resource arrays are parallel: item i must carry files[i] and titles[i].
        String[] files = manager.getResources().getStringArray(R.array.Audio458025_track_files);
        String[] titles = manager.getResources().getStringArray(R.array.Audio458025_track_titles);
        assertEquals(files.length, expanded.size());
        for (int i = 0; i < files.length; i++) {
            AudioItem item = expanded.getItem(i);
            assertEquals(files[i], item.uri);
            assertEquals(titles[i], item.title);
            assertTrue(item.isAsset());
            // The screen opens an asset track from the playlist's folder.
            try (AssetFileDescriptor fd = manager.getAssets().openFd(expanded.folder + "/" + item.uri)) {
                assertTrue(fd.getLength() > 0);
            }
        }
        assertTrue(manager.getFileStreamPath(FILE).isFile());

        // Clearing the current playlist lets the later load prove that its playlist came from the
        // file, not from memory.
        Audio458025_PlaylistManager.setCurrentPlaylist(null);
        broadcasts.clear();
        // The file was just written, so against a max age of one day it is fresh.
        handle(loadIntent(ONE_DAY));
        assertEquals(List.of("PLAYLIST_LOADED"), actions());
        Playlist loaded = Audio458025_PlaylistManager.getCurrentPlaylist();
        // Playlists and items are compared with isSamePlaylist and isSameAs rather than equals.
        assertTrue(loaded.isSamePlaylist(expanded));
        assertEquals(expanded.folder, loaded.folder);
        assertEquals(expanded.size(), loaded.size());
        for (int i = 0; i < expanded.size(); i++) {
            assertTrue(loaded.getItem(i).isSameAs(expanded.getItem(i)));
        }
    }

    @Test
    public void loadReportsAMissingOrStaleFileAsNotLoaded() throws Exception {
        // No expand has run in this test, so there is no file and the status is NOT_FOUND.
        handle(loadIntent(ONE_DAY));
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), actions());
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));

        // Saved, then dated two days back: past a max age of one day.
        handle(expandIntent());
        File file = manager.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Moving the stored timestamp back 172,800,000 ms makes the file two days old against a
        // max age of 86,400,000 ms, so the status is STALE.
        json.put("timestamp", json.getLong("timestamp") - 2 * ONE_DAY);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        broadcasts.clear();
        handle(loadIntent(ONE_DAY));
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), actions());
        assertEquals("STALE", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelBeforeAQueuedExpandCancelsIt() {
        // CANCEL goes through onStartCommand with start id 1, as it would on the caller's thread,
        // before the queued expand reaches onHandleIntent.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL", null, manager, Audio458025_PlaylistManager.class), 0, 1);
        handle(expandIntent());
        assertFalse(actions().contains("PLAYLIST_EXPANDED"));
        assertEquals("ERROR", actions().get(0));
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        // Exactly one broadcast arrives, the ERROR, with no PLAYLIST_SAVED after it.
        assertEquals("the cancel is reported once", 1, broadcasts.size());
        assertFalse(manager.getFileStreamPath(FILE).exists());
    }

    private Intent expandIntent() {
        Intent intent = new Intent(PREFIX + "action.EXPAND", null, manager, Audio458025_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio458025_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio458025_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio458025_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio458025_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        // With this flag set, the expand also writes FILENAME and broadcasts PLAYLIST_SAVED.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private Intent loadIntent(long maxAge) {
        Intent intent = new Intent(PREFIX + "action.LOAD", null, manager, Audio458025_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        // A saved file older than this, by its stored timestamp, is reported as STALE.
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    private void handle(Intent intent) {
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            // Strips the common prefix: PREFIX plus broadcast.PLAYLIST_SAVED becomes
            // PLAYLIST_SAVED.
            actions.add(intent.getAction().substring((PREFIX + "broadcast.").length()));
        }
        return actions;
    }
}
