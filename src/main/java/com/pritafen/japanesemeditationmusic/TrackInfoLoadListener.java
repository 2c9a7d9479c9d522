package com.pritafen.japanesemeditationmusic;

/**
 * Forwards track-info results for one item to the activity.
 */
final class TrackInfoLoadListener implements ShoutcastInfoTask.Listener {
	final Audio458338 activity;
	final AudioItem item;

	TrackInfoLoadListener(Audio458338 audioActivity, AudioItem audioItem) {
		activity = audioActivity;
		item = audioItem;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		activity.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String badHtml, int source) {
		// The failing URL is kept only for codes -3 and -1; other failures are dropped.
		if (source == -3 || source == -1) {
			activity.lastBadHtml = badHtml;
		}
	}
}
