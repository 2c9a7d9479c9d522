package com.pritafen.japanesemeditationmusic;

/**
 * Forwards track-info results for one item to the activity.
 */
final class TrackInfoLoadListener implements ShoutcastInfoTask.TrackInfoListener {
	final Audio458338 activity;
	final AudioItem item;

	TrackInfoLoadListener(Audio458338 audioActivity, AudioItem audioItem) {
		activity = audioActivity;
		item = audioItem;
	}

	@Override
	public final void onMetadataLoaded(ShoutcastMetadata metadata) {
		activity.showTrackInfo(item, metadata);
	}

	@Override
	public final void onLoadFailed(String badHtml, int source) {
		// Bad HTML is kept only for sources -3 and -1; other failures are dropped.
		if (source == -3 || source == -1) {
			activity.lastBadHtml = badHtml;
		}
	}
}
