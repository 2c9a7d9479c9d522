/*
 * Handles a failed track-info lookup by dismissing dialog 3 on the owner and showing a long toast
 * with the unable-to-get-track-info message, using the owner as Context.
 */
package com.pritafen.japanesemeditationmusic;

import android.widget.Toast;

final class Radio248768TrackInfoErrorRunnable implements Runnable
{
    final Radio248768 owner;
    
    Radio248768TrackInfoErrorRunnable(final Radio248768 owner)
    {
        this.owner = owner;
    }
    
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
