package com.pritafen.japanesemeditationmusic;

/**
 * Forwards downloaded metadata to the owner together with the item captured at creation.
 */
final class Radio248768$15 implements MetadataDownloader.DownloadCallback
{
    final Radio248768 owner;
    final AudioItem item;
    
    Radio248768$15(final Radio248768 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onMetadataDownloaded(final TrackMetadata metadata)
    {
        Radio248768.access$3100(owner, item, metadata);
    }
    
    @Override
    public final void onDownloadStatus(final String html, final int status)
    {
        // Only statuses -3 and -1 keep the returned HTML on the owner; all others ignore it.
        if ((status == -3) || (status == -1))
        {
            owner.lastBadHtml = html;
        }
    }
}
