package com.pritafen.japanesemeditationmusic;

/**
 * Fallback with no track info: only the item's title and description are shown. Unlike
 * Radio248766TrackInfoCallback, the pending item is cleared before the fields are set.
 */
final class Radio248766ShowTrackInfoRunnable
        implements Runnable {
    final Radio248766 owner;
    final AudioItem item;

    Radio248766ShowTrackInfoRunnable(Radio248766 paramRadio, AudioItem paramAudioItem) {
        this.owner = paramRadio;
        this.item = paramAudioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.gettingTrackItem = null;
        this.owner.trackTitle = this.item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackYear = "";
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
