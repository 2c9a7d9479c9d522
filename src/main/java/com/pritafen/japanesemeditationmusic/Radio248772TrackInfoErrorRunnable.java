/*
 * When run, removes dialog 3 from the owner and shows a long toast, using the owner as context,
 * saying track info could not be fetched.
 */
package com.pritafen.japanesemeditationmusic;

import android.widget.Toast;

final class Radio248772TrackInfoErrorRunnable implements Runnable {
    final Radio248772 owner;

    Radio248772TrackInfoErrorRunnable(Radio248772 paramRadio248772) {
        owner = paramRadio248772;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
