package com.pritafen.japanesemeditationmusic;

final class Radio248769ShowTrackInfoRunnable
         implements Runnable
{
    final Radio248769 outer;
    final AudioItem item;

    @Override
    public final void run()
    {
        // Fills the same fields as the null-TrackInfo case in Radio248769TrackInfoCallback. Here
        // the pending item is cleared before the fields are filled, not after.
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingTrackInfoItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Radio248769ShowTrackInfoRunnable(Radio248769 radio, AudioItem audioitem)
    {
        outer = radio;
        item = audioitem;
    }
}
