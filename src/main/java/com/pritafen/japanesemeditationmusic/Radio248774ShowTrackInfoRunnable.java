/*
 * Fills the owner activity's track info fields from the item alone, leaving artist, album, year
 * and shoutcast empty and the scroll at the top, then removes dialog 3 and shows dialog 2.
 */
package com.pritafen.japanesemeditationmusic;

/**
 * Shows the track info dialog with only the track's own title and description.
 */
final class Radio248774ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Radio248774 owner;

    Radio248774ShowTrackInfoRunnable(Radio248774 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Both are cleared before the fields are filled, as in TrackInfoCallback.
        this.owner.trackInfoTask = null;
        this.owner.pendingTrackInfoItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
