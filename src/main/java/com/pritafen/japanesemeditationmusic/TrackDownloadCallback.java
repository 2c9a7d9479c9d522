package com.pritafen.japanesemeditationmusic;

/**
 * Callback for a track's downloaded metadata.
 */
final class TrackDownloadCallback implements ShoutcastInfoTask.Listener {
    final AudioItem item;
    final Radio248774 owner;

    TrackDownloadCallback(Radio248774 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Passes the metadata back together with the item it was requested for.
        this.owner.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -1 and -3 keep the failing URL in lastErrorHtml. Any other code is ignored
        // here.
        switch (code) {
            default:
                break;
            case -1:
            case -3:
                this.owner.lastErrorHtml = html;
        }
    }
}
