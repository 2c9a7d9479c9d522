package com.pritafen.japanesemeditationmusic;

/**
 * Shows the track info dialog with only the track's own title and description.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Radio248774 owner;

    ShowTrackInfoRunnable(Radio248774 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Radio248774.access$5200(this.owner);
        Radio248774.access$5400(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // Nothing is looked up here. Artist, album, year and Shoutcast are cleared so only the
        // title and description show.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Radio248774.access$5000(this.owner);
        this.owner.showingTrackInfo = true;
        // Fields are filled before dialog 2 is shown, so it reads these values.
        this.owner.showDialog(2);
    }
}
