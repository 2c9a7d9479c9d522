/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched, leaving
 * infoTask and pendingInfoItem unchanged.
 */
package com.pritafen.japanesemeditationmusic;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio458338 activity;

	TrackInfoErrorRunnable(Audio458338 audioActivity) {
		activity = audioActivity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
