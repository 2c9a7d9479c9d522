package com.pritafen.japanesemeditationmusic;

final class RadioShowTrackInfoTask implements Runnable {
    final  AudioItem item;
    final  Radio248770 radio;
    RadioShowTrackInfoTask(Radio248770 radio251, AudioItem item)
    { 
        radio = radio251;
        this.item = item;
    }

    /**
     * Shows track info using only the item's title and description. All other fields are cleared
     * before the dialog is shown.
     */
    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingTrackItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
