package com.pritafen.japanesemeditationmusic;

/**
 * Shows dialog 2 without looked-up info: only title and description come from the item. Unlike the
 * callback, access$5400 runs before the fields are set.
 */
final class Radio248768$17 implements Runnable
{
    final Radio248768 owner;
    final AudioItem item;
    
    Radio248768$17(final Radio248768 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Radio248768.access$5200(owner);
        
        Radio248768.access$5400(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        
        Radio248768.access$5000(owner);
        
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
