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
     * before the text is built.
     */
    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio248770.dismissTrackInfoRequest(radio);
        Radio248770.stopTrackInfoTimer(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio248770.buildTrackInfoText(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
