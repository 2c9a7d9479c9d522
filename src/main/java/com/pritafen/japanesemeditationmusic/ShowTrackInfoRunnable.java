package com.pritafen.japanesemeditationmusic;

/**
 * Shows the track-info dialog with only the item's title and description. Every other field is
 * cleared.
 */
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
		activity.hideTrackInfoProgress();
		// Here the dialog is prepared before the fields are filled.
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoText();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
