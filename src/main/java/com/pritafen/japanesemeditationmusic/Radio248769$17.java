package com.pritafen.japanesemeditationmusic;

final class Radio248769$17
         implements Runnable
{
    final Radio248769 outer;
    final AudioItem item;

    @Override
    public final void run()
    {
        // Fills the same fields as the null-TrackInfo case in Radio248769$16. Here
        // prepareTrackInfo runs before the fields are filled, not after.
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.prepareTrackInfo();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Radio248769$17(Radio248769 radio, AudioItem audioitem)
    {
        outer = radio;
        item = audioitem;
    }
}
