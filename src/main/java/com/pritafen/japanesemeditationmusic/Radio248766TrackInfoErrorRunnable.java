/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast, with the owner as
 * context.
 */
package com.pritafen.japanesemeditationmusic;

import android.widget.Toast;

final class Radio248766TrackInfoErrorRunnable
        implements Runnable {
    final Radio248766 owner;

    Radio248766TrackInfoErrorRunnable(Radio248766 paramRadio) {
        this.owner = paramRadio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
