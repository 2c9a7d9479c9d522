/*
 * Dismisses dialog 3 on the outer object and shows a long toast saying the track info could not be
 * fetched.
 */
package com.pritafen.japanesemeditationmusic;

import android.widget.Toast;

final class Radio248767TrackInfoErrorRunnable implements Runnable {
    final Radio248767 outer;

    Radio248767TrackInfoErrorRunnable(Radio248767 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
