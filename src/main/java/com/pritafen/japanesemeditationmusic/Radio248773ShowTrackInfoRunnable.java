/*
 * Runs against the Radio248773 activity to show the track-info dialog with only the item's title
 * and description, blanking the other fields and clearing any pending lookup; it removes dialog 3
 * before showing dialog 2.
 */
package com.pritafen.japanesemeditationmusic;

final class Radio248773ShowTrackInfoRunnable implements Runnable {
    final /* synthetic */ Radio248773 outer;
    final /* synthetic */ AudioItem item;

    Radio248773ShowTrackInfoRunnable(Radio248773 radio, AudioItem audioItem) {
        this.outer = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Clearing both marks the lookup for this item as finished.
        this.outer.trackInfoTask = null;
        this.outer.pendingItem = null;
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
