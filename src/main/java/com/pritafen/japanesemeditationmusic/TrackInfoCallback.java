/*
 * When track info arrives, copies artist, album and year into the owner activity's track info
 * fields, takes title and description from the item, clears the task and pending item, resets the
 * scroll, and then shows dialog 2 in place of dialog 3.
 */
package com.pritafen.japanesemeditationmusic;

/**
 * Shows the track info dialog once track info has been retrieved.
 */
final class TrackInfoCallback implements InfoCallback {
    final AudioItem item;
    final Radio248774 owner;

    TrackInfoCallback(Radio248774 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with empty artist, album and year.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.pendingTrackInfoItem = null;
        this.owner.showDialog(2);
    }
}
