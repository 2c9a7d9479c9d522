package com.pritafen.japanesemeditationmusic;

/**
 * Forwards downloaded metadata to the owner together with the item captured at creation.
 */
final class Radio248768StreamInfoListener implements ShoutcastInfoTask.Listener
{
    final Radio248768 owner;
    final AudioItem item;
    
    Radio248768StreamInfoListener(final Radio248768 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(final TrackMetadata metadata)
    {
        owner.showTrackInfo(item, metadata);
    }
    
    @Override
    public final void onError(final String url, final int status)
    {
        // Only statuses -3 and -1 (the URL will never answer) keep the URL on the owner; all others ignore it.
        if ((status == -3) || (status == -1))
        {
            owner.lastBadHtml = url;
        }
    }
}
