package com.pritafen.japanesemeditationmusic;

final class Radio248767StreamInfoListener implements ShoutcastInfoTask.Listener {
    final Radio248767 outer;
    final AudioItem item;

    Radio248767StreamInfoListener(Radio248767 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // The metadata is handed on together with the item it was requested for.
        this.outer.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String url, int responseCode) {
        // Only codes -3 and -1 (the URL will never answer) keep the failing URL; any other
        // error is dropped here.
        if (responseCode == -3 || responseCode == -1) {
            outer.lastBadHtml = url;
        }
    }
}
