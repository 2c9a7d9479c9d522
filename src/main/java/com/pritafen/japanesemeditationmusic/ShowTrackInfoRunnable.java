/*
 * Fills the activity's track-info fields from the item alone, leaving artist, album, year and the
 * shoutcast field blank, then closes dialog 3, clears infoTask and shows dialog 2.
 */
package com.pritafen.japanesemeditationmusic;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio458338 activity;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio458338 audioActivity, AudioItem audioItem) {
		activity = audioActivity;
		item = audioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.infoTask = null;
		// Here the pending item is cleared before the fields are filled.
		activity.pendingInfoItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The stored scroll offset is reset so the new info starts at 0.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
