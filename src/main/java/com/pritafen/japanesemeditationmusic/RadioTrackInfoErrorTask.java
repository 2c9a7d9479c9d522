/*
 * Runnable that removes dialog 3 from the radio and shows a long toast saying track info could not
 * be fetched.
 */
package com.pritafen.japanesemeditationmusic;

import android.widget.Toast;

final class RadioTrackInfoErrorTask implements Runnable {
    final  Radio248770 radio;

    RadioTrackInfoErrorTask(Radio248770 radio251)
    {
        radio = radio251;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
