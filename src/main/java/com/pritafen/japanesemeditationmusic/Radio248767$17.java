package com.pritafen.japanesemeditationmusic;

final class Radio248767$17 implements Runnable {
    final Radio248767 outer;
    final AudioItem item;

    Radio248767$17(Radio248767 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same display as a successful lookup, but with only the item's title and description.
        this.outer.removeDialog(3);
        Radio248767.access$5200(this.outer);
        Radio248767.access$5400(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        // All metadata fields are blanked so values from an earlier track do not show.
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        Radio248767 radio248767 = this.outer;
        radio248767.trackInfoDescription = item.description;
        Radio248767.access$5000(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
