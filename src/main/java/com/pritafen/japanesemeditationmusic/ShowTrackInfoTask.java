package com.pritafen.japanesemeditationmusic;

/**
 * Like InfoCallbackAdapter with no info, except the pending request is cleared before the fields are
 * filled.
 */
final class ShowTrackInfoTask implements Runnable
{
	final Radio248771 owner;
	final AudioItem item;
	ShowTrackInfoTask(Radio248771 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	@Override
	final public void run()
	{
		owner.removeDialog(3);
		owner.pendingInfoTask = null;
		owner.pendingItem = null;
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
