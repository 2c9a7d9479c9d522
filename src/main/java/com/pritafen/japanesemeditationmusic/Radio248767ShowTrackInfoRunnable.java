/*
 * Dismisses dialog 3 on the outer object and opens dialog 2 with only the item's title and
 * description, leaving artist, album, year and stream fields blank and the scroll position reset.
 */
package com.pritafen.japanesemeditationmusic;

final class Radio248767ShowTrackInfoRunnable implements Runnable {
    final Radio248767 outer;
    final AudioItem item;

    Radio248767ShowTrackInfoRunnable(Radio248767 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.trackInfoLoader = null;
        // Clearing the loader and pending item marks the request as finished before the dialog
        // opens.
        this.outer.pendingTrackItem = null;
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
