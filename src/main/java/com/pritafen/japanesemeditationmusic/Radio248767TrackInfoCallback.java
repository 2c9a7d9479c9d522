package com.pritafen.japanesemeditationmusic;

final class Radio248767TrackInfoCallback implements InfoCallback {
    final Radio248767 outer;
    final AudioItem item;

    Radio248767TrackInfoCallback(Radio248767 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        outer.trackInfoLoader = null;
        outer.trackInfoTitle = this.item.title;
        // With no info, the fields are blanked so nothing from the previous track stays.
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Always cleared; only the item supplies the description.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        outer.trackInfoScrollY = 0;
        // Set before showDialog. Here the pending item is cleared after the fields are filled,
        // not before as in the runnable that shows no info.
        outer.showingTrackInfo = true;
        outer.pendingTrackItem = null;
        outer.showDialog(2);
    }
}
