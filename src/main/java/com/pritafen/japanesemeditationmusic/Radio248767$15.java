package com.pritafen.japanesemeditationmusic;

final class Radio248767$15 implements TrackMetadataFetcher.Listener {
    final Radio248767 outer;
    final AudioItem item;

    Radio248767$15(Radio248767 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // The metadata is handed on together with the item it was requested for.
        Radio248767.access$3100(this.outer, this.item, metadata);
    }

    @Override
    public final void onError(String html, int responseCode) {
        // Only codes -3 and -1 keep the returned HTML; any other error is dropped here.
        if (responseCode == -3 || responseCode == -1) {
            outer.lastBadHtml = html;
        }
    }
}
