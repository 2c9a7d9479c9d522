/*
 * Fills the track-info fields of the Radio248769 for item, removes dialog 3, clears trackInfoTask
 * and pendingTrackInfoItem, then shows dialog 2. Artist, album and year come from the TrackInfo
 * when one is given and are empty otherwise; trackInfoShoutcast is always emptied.
 */
package com.pritafen.japanesemeditationmusic;

final class Radio248769TrackInfoCallback
         implements InfoCallback
{
    final Radio248769 outer;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoTitle = item.title;
        // With a null TrackInfo, only the item's title and description are left to show.
        if(trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        // Set after the scroll position is reset and before dialog 2 is shown.
        outer.showingTrackInfo = true;
        outer.pendingTrackInfoItem = null;
        outer.showDialog(2);
    }

    Radio248769TrackInfoCallback(Radio248769 radio, AudioItem audioitem)
    {
        outer = radio;
        item = audioitem;
    }
}
