package com.pritafen.japanesemeditationmusic;

/**
 * Shows dialog 2 without looked-up info: only title and description come from the item. Unlike the
 * callback, the pending item is cleared before the fields are set.
 */
final class Radio248768ShowTrackInfoRunnable implements Runnable
{
    final Radio248768 owner;
    final AudioItem item;
    
    Radio248768ShowTrackInfoRunnable(final Radio248768 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        
        owner.trackInfoScrollY = 0;
        
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
