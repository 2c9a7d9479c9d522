/*
 * Closes dialog 3 on the Radio248773 activity and shows a toast that track info could not be
 * fetched.
 */
package com.pritafen.japanesemeditationmusic;

import android.widget.Toast;

final class Radio248773TrackInfoErrorRunnable implements Runnable {
    final /* synthetic */ Radio248773 outer;

    Radio248773TrackInfoErrorRunnable(Radio248773 radio) {
        this.outer = radio;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // The literal 1 is the duration argument, equal to Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
