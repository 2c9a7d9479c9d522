package com.pritafen.japanesemeditationmusic;

/**
 * Passes the metadata fetched for one audio item back to the outer object for display.
 */
final class Radio248773StreamInfoListener implements ShoutcastInfoTask.Listener {
    final /* synthetic */ Radio248773 outer;
    final /* synthetic */ AudioItem item;

    Radio248773StreamInfoListener(Radio248773 radio, AudioItem audioItem) {
        this.outer = radio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.outer.onTrackInfoReceived(this.item, metadata);
    }

    @Override
    public final void onError(String html, int response) {
        // Only responses -3 and -1 keep the URL in lastBadHtml. Other error codes drop it.
        if (response == -3 || response == -1) {
            this.outer.lastBadHtml = html;
        }
    }
}
