package com.pritafen.japanesemeditationmusic;

/**
 * Fallback with no track info: only the item's title and description are shown. Unlike $16,
 * access$5400 runs before the fields are set.
 */
final class Radio248766$17
        implements Runnable {
    final Radio248766 owner;
    final AudioItem item;

    Radio248766$17(Radio248766 paramRadio, AudioItem paramAudioItem) {
        this.owner = paramRadio;
        this.item = paramAudioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Radio248766.access$5200(this.owner);
        Radio248766.access$5400(this.owner);
        this.owner.trackTitle = this.item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackYear = "";
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        Radio248766.access$5000(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
