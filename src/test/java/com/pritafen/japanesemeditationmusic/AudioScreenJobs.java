/*
 * Drives one audio screen through what a listener can do with it under Robolectric: listing
 * tracks, playing, pausing, stopping, moving between tracks, repeat and shuffle, refresh, share,
 * track info, setting device sounds and going up. A subclass gives the screen name and asset
 * folder. The name picks the screen's title string, its track arrays and its saved playlist file
 * by resource lookup, and the folder prefixes each asset path. Before every test, setUp registers
 * one-second tone assets through the rule for the first two tracks, and tags only the first so
 * tagged and untagged track info can be compared. Each test opens the screen, acts on it, then
 * checks widgets, the AudioService state, stored preferences or started intents.
 */
package com.pritafen.japanesemeditationmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Each job of an audio screen, opened from the home screen; its tracks are the bundled tone files
 * that its track arrays name. Each audio screen runs these tests through a subclass naming it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AudioScreenJobs {

    /** The screen's class name: it names its title, its track arrays and its playlist file. */
    private final String screenName;
    /** The asset folder of the screen's tracks, with a trailing "/". */
    private final String folder;

    /**
     * The folder is joined straight onto file names, so it must end with "/" as the field says.
     */
    protected AudioScreenJobs(String screenName, String folder) {
        this.screenName = screenName;
        this.folder = folder;
    }

    @Rule
    public final ScreenTestSupport screen = new ScreenTestSupport();

    /** The screen's resource of the type, named screenName + suffix. */
    private int resource(String suffix, String type) {
        // getIdentifier returns 0 when no resource has that name, so a screen name without
        // matching resources fails in the caller's resource read rather than here; for example
        // "Audio458025" with "_track_files" and "array" looks up R.array.Audio458025_track_files.
        return screen.app.getResources().getIdentifier(screenName + suffix, type, screen.app.getPackageName());
    }

    /** The screen's R.array.<screen>_track_<kind>. */
    private List<String> tracks(String kind) {
        // List.of gives an unmodifiable list, which is why the saved-playlist test copies it into
        // an ArrayList before changing an entry.
        return List.of(screen.app.getResources().getStringArray(resource("_track_" + kind, "array")));
    }

    /**
     * A track index counts into the files array, and the titles and descriptions arrays are read
     * at the same index, so the arrays must line up entry for entry.
     */
    private String file(int track) {
        return tracks("files").get(track);
    }

    private String title(int track) {
        return tracks("titles").get(track);
    }

    /**
     * Only the first two tracks get assets, so the tests below touch only rows 0 and 1; the
     * artist, album and year given to track 0 are what the track-info tests read back.
     */
    @Before
    public void setUp() throws Exception {
        // A second of a tone each, as the files are; the first file is tagged, the second is not.
        screen.asset(folder + file(0), 1000, title(0), "Temple Monk", "Bells", "1999");
        screen.asset(folder + file(1), 1000);
    }

    /**
     * Looked up on each call rather than kept in a field, so every assertion reads the service the
     * rule reports at that moment.
     */
    private AudioService player() {
        return screen.service(AudioService.class);
    }

    private Activity open() throws Exception {
        return screen.open(resource("_activity_title", "string"));
    }

    /**
     * The file name is fixed rather than built from screenName, so this reads the same preferences
     * file for every audio screen; mode 0 is Context.MODE_PRIVATE.
     */
    private SharedPreferences prefs() {
        return screen.app.getSharedPreferences("com.pritafen.japanesemeditationmusic.AudioActivity", 0);
    }

    @Test
    public void listShowsTheTracksAndReopeningReadsTheSavedPlaylist() throws Exception {
        open();
        assertEquals(tracks("titles"), screen.rowTitles());
        // The file read next is the playlist the first open saved, so the screen is closed before
        // it is read and edited.
        screen.close();

        // Replacing track 1's title in the saved JSON and reopening shows the list is read from
        // this file rather than rebuilt from the resource arrays.
        File saved = screen.app.getFileStreamPath(screenName + "_playlist.json");
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        // A plain text replace changes every occurrence of title(1), so it relies on that title
        // appearing in the JSON only as track 1's title.
        Files.write(saved.toPath(), json.replace(title(1), "Saved Tone").getBytes(StandardCharsets.UTF_8));
        open();
        List<String> titles = new ArrayList<>(tracks("titles"));
        // Only row 1 changes; every other row still matches the titles array in order.
        titles.set(1, "Saved Tone");
        assertEquals(titles, screen.rowTitles());
    }

    @Test
    public void tappingARowPlaysThatTrack() throws Exception {
        open();
        screen.tapRow(1);

        assertTrue(player().isPlaying());
        assertEquals(file(1), player().getCurrentItem().uri);
        assertTrue(screen.isShown(R.id.pause));
        assertFalse(screen.isShown(R.id.play));
        assertEquals(title(1), screen.text(R.id.track_title));
        // The assets last one second, so a just-started track reads "0:00" and the total reads
        // "0:01".
        assertEquals("0:00", screen.text(R.id.time_current));
        assertEquals("0:01", screen.text(R.id.time_total));
    }

    @Test
    public void pauseBlinksThePausedTimeAndPlayResumes() throws Exception {
        open();
        screen.tapRow(0);
        // Playing 400 ms first gives a nonzero position that the resume check below compares
        // against.
        screen.idleFor(400);

        screen.click(R.id.pause);
        assertTrue(player().isPaused());
        assertTrue(screen.isShown(R.id.play));
        assertFalse(screen.isShown(R.id.pause));
        // The paused time's visibility is sampled, then read again 500 ms later; the two must
        // differ, so it has to have flipped over that half second whichever state it started in.
        boolean timeShown = screen.isShown(R.id.time_current);
        screen.idleFor(500);
        assertNotEquals("the paused time blinks", timeShown, screen.isShown(R.id.time_current));

        screen.click(R.id.play);
        assertTrue(player().isPlaying());
        assertEquals(file(0), player().getCurrentItem().uri);
        // A position at or past the 400 ms already played shows play resumed the track rather than
        // restarting it.
        assertTrue(player().getPosition() >= 400);
        assertTrue(screen.isShown(R.id.pause));
    }

    @Test
    public void stopStops() throws Exception {
        open();
        screen.tapRow(0);

        screen.menu(R.id.stop);
        assertTrue(player().isStopped());
        assertTrue(screen.isShown(R.id.play));
        assertEquals("0:00", screen.text(R.id.time_current));
        // Stopping clears the title to an empty string and resets the time, rather than leaving
        // the last track shown.
        assertEquals("", screen.text(R.id.track_title));
    }

    @Test
    public void nextAndPreviousMoveToTheNeighbouringTrack() throws Exception {
        open();
        screen.tapRow(0);

        // From track 0, next must move both the service's current item and the shown title to
        // track 1, and prev must bring both back to track 0.
        screen.click(R.id.next);
        assertEquals(file(1), player().getCurrentItem().uri);
        assertEquals(title(1), screen.text(R.id.track_title));

        screen.click(R.id.prev);
        assertEquals(file(0), player().getCurrentItem().uri);
        assertEquals(title(0), screen.text(R.id.track_title));
    }

    @Test
    public void repeatAndShuffleChangeTheIndicatorsAndAreKept() throws Exception {
        open();
        ImageView repeat = (ImageView) screen.screen().findViewById(R.id.indicator_repeat);
        ImageView shuffle = (ImageView) screen.screen().findViewById(R.id.indicator_shuffle);

        screen.menu(R.id.repeat_mode_single);
        // The repeat indicator is checked by the drawable resource it was made from; the shuffle
        // indicator below only by its color filter changing, not by any particular color.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        // Modes are stored by enum name; the shuffle mode lives under the PLAYLIST_MODE key.
        assertEquals("ONE_TRACK", prefs().getString("REPEAT_MODE", null));

        Object sequential = shuffle.getColorFilter();
        screen.menu(R.id.shuffle_mode_on);
        assertNotEquals(sequential, shuffle.getColorFilter());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
    }

    @Test
    public void refreshReloadsThePlaylist() throws Exception {
        open();
        screen.tapRow(1);
        // Held so the assertion can show refresh installs a new Playlist object rather than
        // altering this one.
        Playlist before = player().getPlaylist();

        screen.menu(R.id.refresh);
        assertNotSame(before, player().getPlaylist());
        assertEquals(tracks("titles"), screen.rowTitles());
        // The playing track keeps index 1 and keeps playing across the reload.
        assertEquals(1, player().getPlaylist().getCurrentIndex());
        assertTrue(player().isPlaying());
        // Once the reload has settled, the refresh menu item must carry no action view.
        assertNull(screen.optionsMenu().findItem(R.id.refresh).getActionView());
    }

    /** A screen so small that the list shows one row. */
    @Test
    @Config(qualifiers = "w320dp-h220dp")
    public void goToCurrentTrackBringsThePlayingRowIntoView() throws Exception {
        open();
        screen.click(R.id.next);
        // After next the one-row list has not scrolled by itself, so its visible row is still
        // track 0 while track 1 is current.
        assertEquals(List.of(title(0)), screen.rowTitles());

        screen.menu(R.id.goto_current_track);
        assertEquals(List.of(title(1)), screen.rowTitles());
    }

    @Test
    public void shareOffersTheListeningToText() throws Exception {
        open();
        screen.tapRow(1);

        screen.menu(R.id.share);
        Intent share = screen.nextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The shared text is the listening_to string formatted with the current track's title,
        // here track 1's.
        assertEquals(screen.app.getString(R.string.listening_to, title(1)), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheTagsOfTheAsset() throws Exception {
        open();
        screen.trackInfo(0);

        assertEquals(title(0), screen.dialogText(R.id.title_text));
        assertEquals("Temple Monk", screen.dialogText(R.id.artist_text));
        assertEquals("Bells", screen.dialogText(R.id.album_text));
        assertEquals("1999", screen.dialogText(R.id.year_text));
        // The tone carries no value for the field shown in shoutcast_text, so it stays empty while
        // the four tags from setUp read back as given.
        assertEquals("", screen.dialogText(R.id.shoutcast_text));
        // The description comes from the screen's descriptions array, not from the file's tags.
        assertEquals(tracks("descriptions").get(0), screen.dialogText(R.id.description_text));
    }

    @Test
    public void trackInfoWithoutTagsShowsTitleAndDescription() throws Exception {
        open();
        screen.trackInfo(1);

        assertEquals(title(1), screen.dialogText(R.id.title_text));
        // The untagged asset leaves artist, album and year empty; the title still comes from the
        // titles array.
        assertEquals("", screen.dialogText(R.id.artist_text));
        assertEquals("", screen.dialogText(R.id.album_text));
        assertEquals("", screen.dialogText(R.id.year_text));
        assertEquals(tracks("descriptions").get(1), screen.dialogText(R.id.description_text));
    }

    @Test
    public void turningTheDeviceShowsTheTrackInfoAgain() throws Exception {
        open();
        screen.trackInfo(0);

        // After rotating, the dialog found must still be an AlertDialog holding track 0's title
        // and artist.
        screen.rotate();
        assertTrue(screen.dialog() instanceof AlertDialog);
        assertEquals(title(0), screen.dialogText(R.id.title_text));
        assertEquals("Temple Monk", screen.dialogText(R.id.artist_text));
    }

    /** The title of the default sound of the type, as the MediaStore has it. */
    private String defaultSound(int type) {
        // Reads the URI kept in system settings for the type and queries its TITLE column, so the
        // check passes only if the default points at a MediaStore row for the expected track.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(screen.app, type);
        try (Cursor entry = screen.app.getContentResolver().query(sound,
                new String[]{MediaStore.MediaColumns.TITLE}, null, null, null)) {
            assertTrue(entry.moveToFirst());
            return entry.getString(0);
        }
    }

    @Test
    public void setAsRingtoneNotificationAndAlarmSound() throws Exception {
        // With both permissions granted up front each context-menu choice sets its sound at once;
        // choosing tracks 0, 1 and 0 shows each sound type is set on its own.
        screen.ringtonePermissions(true, true);
        open();

        screen.contextMenu(0, R.string.audio_context_menu_ringtone);
        screen.contextMenu(1, R.string.audio_context_menu_notification_sound);
        screen.contextMenu(0, R.string.audio_context_menu_alarm_sound);
        assertEquals(title(0), defaultSound(RingtoneManager.TYPE_RINGTONE));
        assertEquals(title(1), defaultSound(RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(title(0), defaultSound(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void theRingtonePermissionsAreAskedForFirst() throws Exception {
        // With neither permission, choosing ringtone first shows a dialog whose positive button
        // opens the write-settings screen, and no ringtone is set yet.
        screen.ringtonePermissions(false, false);
        Activity activity = open();

        screen.contextMenu(1, R.string.audio_context_menu_ringtone);
        screen.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent settings = screen.nextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen.app, RingtoneManager.TYPE_RINGTONE));

        // Settings access is granted before the result arrives as RESULT_CANCELED; the test
        // expects the screen to go on and request WRITE_EXTERNAL_STORAGE alone.
        screen.ringtonePermissions(true, false);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        screen.settle();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(List.of(Manifest.permission.WRITE_EXTERNAL_STORAGE), List.of(asked));

        screen.ringtonePermissions(true, true);
        // The grant is fed back with the request code and permissions the screen asked for; only
        // then does track 1, chosen before any permission existed, become the ringtone.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked,
                new int[]{PackageManager.PERMISSION_GRANTED});
        screen.settle();
        assertEquals(title(1), defaultSound(RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void upReturnsToTheHomeScreen() throws Exception {
        Activity activity = open();

        screen.up();
        // Up must both start HomeActivity and finish this screen.
        assertEquals(HomeActivity.class.getName(), screen.nextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
