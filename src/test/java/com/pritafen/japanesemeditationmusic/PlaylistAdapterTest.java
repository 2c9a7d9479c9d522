/*
 * Checks PlaylistAdapter's row binding in a real RecyclerView under Robolectric. A two-track
 * playlist with track 1 current and playing is bound, and the laid-out rows are read. One click
 * and one context-menu request are then recorded through the two listeners, to show which position
 * each listener hands on.
 */
package com.pritafen.japanesemeditationmusic;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    @Test
    public void rowsShowTheTracksMarkTheCurrentOneAndHandOnTheirPosition() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Per the assertions below, the second array's entries come out as row titles and the
        // third's as row descriptions; the two URIs give the playlist its two tracks.
        Playlist playlist = new Playlist.PlaylistExpander("Radio248765", "Radio248765/list")
                .expand(new String[] {"http://localhost:18001/stream", "http://localhost:18002/stream"},
                        new String[] {"Garden", "Temple"}, new String[] {"Birds", "Bells"},
                        new String[] {"stream", "stream"})
                .build();
        // Row 1 is made current while playing, the state under which only its indicator is
        // expected to show.
        playlist.setCurrentIndex(1);
        playlist.playerState = AudioService.PlayerState.Playing;

        final List<String> events = new ArrayList<String>();
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new PlaylistAdapter(activity,
                new PlaylistAdapter.ItemClickListener() {
                    public void onItemClick(int position) {
                        events.add("click " + position);
                    }
                },
                new PlaylistAdapter.ItemContextMenuListener() {
                    public void onCreateItemContextMenu(ContextMenu menu, int position) {
                        events.add("menu " + position);
                    }
                }, playlist, R.layout.audio_list_row_radio248765));
        activity.setContentView(recycler);
        // Runs the queued layout so the recycler has bound child rows before getChildAt reads
        // them.
        ShadowLooper.idleMainLooper();

        View first = recycler.getChildAt(0);
        View second = recycler.getChildAt(1);
        assertEquals("Temple", ((TextView) second.findViewById(R.id.row_title)).getText().toString());
        assertEquals("Bells", ((TextView) second.findViewById(R.id.row_description)).getText().toString());
        assertEquals(View.INVISIBLE, first.findViewById(R.id.row_indicator).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.row_indicator).getVisibility());

        second.performClick();
        first.showContextMenu();
        // The listeners append in call order, so this shows the click reached position 1 and the
        // menu position 0: each got the row acted on, not the current track.
        assertEquals("[click 1, menu 0]", events.toString());
    }
}
