/*
 * Receives the result of a track-info lookup for one audio item and shows it in dialog 2 on the
 * owner after dismissing dialog 3. Title and description always come from the item, while artist,
 * album and year come from the lookup, or are left blank when it returns null. The shoutcast field
 * and the scroll position are reset each time.
 */
package com.pritafen.japanesemeditationmusic;

final class Radio248768TrackInfoCallback implements InfoCallback
{
    final Radio248768 owner;
    final AudioItem item;
    
    Radio248768TrackInfoCallback(final Radio248768 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo info)
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        
        owner.trackInfoTitle = item.title;
        
        if (info != null)
        {
            // Use the info on artist, album, etc.
            
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        }
        else
        {
            // No info available
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        
        owner.trackInfoScrollY = 0;
        
        owner.showingTrackInfo = true;
        // The pending item is cleared only after all the fields are filled, just before the dialog
        // is shown.
        owner.pendingTrackItem = null;
        owner.showDialog(2);
    }
}
