/*
 * Receives looked-up track details and copies them into the activity, using empty strings when the
 * details are null. It then closes dialog 3, clears infoTask and pendingInfoItem, and shows dialog
 * 2.
 */
package com.pritafen.japanesemeditationmusic;

final class TrackDetailsHandler implements InfoCallback {
	final Audio458338 activity;
	final AudioItem item;

	TrackDetailsHandler(Audio458338 audioActivity, AudioItem audioItem) {
		activity = audioActivity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackDetails) {
		activity.removeDialog(3);
		activity.infoTask = null;
		activity.trackInfoTitle = item.title;
		if(trackDetails == null){
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		} else {
			// Values are copied as given, so a null field in the details stays null.
			activity.trackInfoArtist = trackDetails.artist;
			activity.trackInfoAlbum = trackDetails.album;
			activity.trackInfoYear = trackDetails.year;
		}		
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		// The pending item is cleared only after all text fields are set.
		activity.pendingInfoItem = null;
		activity.showDialog(2);
	}
}
