package com.pritafen.japanesemeditationmusic;

/**
 * Forwards Shoutcast metadata for one AudioItem to the owner's showTrackInfo. On error code -3 or
 * -1 it stores the URL in the owner's lastErrorHtml, and it ignores every other code.
 */
final class TrackInfoListenerAdapter implements ShoutcastInfoTask.Listener
{
	final Radio248771 owner;
	final AudioItem item;
	TrackInfoListenerAdapter(Radio248771 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	@Override
	final public void onMetadata(TrackMetadata metadata)
	{
		owner.showTrackInfo(item, metadata);
	}
	@Override
	final public void onError(String url, int errno)
	{
		switch (errno)
		{
			case -3:
			case -1:
				owner.lastErrorHtml = url;
				break;
		}
	}
}
