package com.pritafen.japanesemeditationmusic;

/**
 * Shows dialog 2 without lookup data. Title and description come from the item, and the other
 * fields are blank.
 */
final class Radio248773$17 implements Runnable {
    final /* synthetic */ Radio248773 outer;
    final /* synthetic */ AudioItem item;

    Radio248773$17(Radio248773 radio, AudioItem audioItem) {
        this.outer = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Radio248773.access$5200(this.outer);
        Radio248773.access$5400(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Radio248773.access$5000(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
