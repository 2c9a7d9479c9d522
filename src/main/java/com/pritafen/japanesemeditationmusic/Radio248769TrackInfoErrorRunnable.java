/*
 * Failure path for Radio248769's track-info lookup. Dialog 3 is closed and a toast appears instead
 * of dialog 2, so the track-info fields stay unchanged.
 */
package com.pritafen.japanesemeditationmusic;

import android.widget.Toast;

final class Radio248769TrackInfoErrorRunnable
         implements Runnable
{
    final Radio248769 outer;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    Radio248769TrackInfoErrorRunnable(Radio248769 radio)
    {
        outer = radio;
    }
}
