package com.pritafen.japanesemeditationmusic;

final class RadioInfoCallback implements InfoCallback {
    final  AudioItem item;
    final  Radio248770 radio;
    RadioInfoCallback(Radio248770 radio252, AudioItem item)
    {
        radio = radio252;
        this.item = item;
    }

    /**
     * Clears artist, album and year when trackInfo is null, so values from an earlier track never
     * show. The fields must be set before the dialog is shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingTrackItem = null;
        radio.showDialog(2);
    }
}
