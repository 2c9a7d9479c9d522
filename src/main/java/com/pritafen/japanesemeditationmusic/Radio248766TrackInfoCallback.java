/*
 * Fills the owner's track-info fields once a track-info lookup answers, using the item's own title
 * and description plus the artist, album and year from the result. It then closes dialog 3 and
 * opens dialog 2 to show them.
 */
package com.pritafen.japanesemeditationmusic;

final class Radio248766TrackInfoCallback
        implements InfoCallback {
    final Radio248766 owner;
    final AudioItem item;

    Radio248766TrackInfoCallback(Radio248766 paramRadio, AudioItem paramAudioItem) {
        this.owner = paramRadio;
        this.item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.trackTitle = this.item.title;
        // A null result still opens the dialog, with those three fields left blank.
        if (trackInfo != null) {
            this.owner.trackArtist = trackInfo.artist;
            this.owner.trackAlbum = trackInfo.album;
            this.owner.trackYear = trackInfo.year;
        } else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackYear = "";
        }
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.gettingTrackItem = null;
        this.owner.showDialog(2);
    }
}
