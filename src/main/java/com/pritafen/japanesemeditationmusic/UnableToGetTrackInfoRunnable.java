package com.pritafen.japanesemeditationmusic;

import android.widget.Toast;

/**
 * Shows a toast indicating that a track's metadata couldn't be retrieved.
 */
final class UnableToGetTrackInfoRunnable implements Runnable {
    final Radio248774 owner;

    UnableToGetTrackInfoRunnable(Radio248774 activity) {
        this.owner = activity;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Toast needs a thread with a Looper, so this runnable must run on the main thread.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
