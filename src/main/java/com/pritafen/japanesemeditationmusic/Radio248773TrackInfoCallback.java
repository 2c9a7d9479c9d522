/*
 * Takes the result of a track-info lookup for one AudioItem and fills the Radio248773 activity's
 * track-info fields, then swaps dialog 3 for dialog 2. Title and description always come from the
 * item and the Shoutcast field is always blank.
 */
package com.pritafen.japanesemeditationmusic;

final class Radio248773TrackInfoCallback implements InfoCallback {
    final /* synthetic */ Radio248773 outer;
    final /* synthetic */ AudioItem item;

    Radio248773TrackInfoCallback(Radio248773 radio, AudioItem audioItem) {
        this.outer = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        this.outer.trackInfoTitle = this.item.title;
        // Artist, album and year come from the info when present; a null info still shows the
        // dialog, with empty strings rather than nulls.
        if (info != null) {
            this.outer.trackInfoArtist = info.artist;
            this.outer.trackInfoAlbum = info.album;
            this.outer.trackInfoYear = info.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.pendingItem = null;
        this.outer.showDialog(2);
    }
}
