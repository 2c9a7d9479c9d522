package com.pritafen.japanesemeditationmusic;

import android.widget.Toast;

/**
 * Runnable that removes the owner's dialog 3 and shows a long toast saying the track info could
 * not be obtained.
 */
final class UnableToGetTrackInfoTask implements Runnable
{
	final Radio248771 owner;
	UnableToGetTrackInfoTask(Radio248771 owner)
	{
		this.owner = owner;
	}
	@Override
	final public void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
