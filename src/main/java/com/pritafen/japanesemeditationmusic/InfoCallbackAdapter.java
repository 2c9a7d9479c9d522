/*
 * Receives the result of a track-info lookup for one AudioItem and copies it into the owner's
 * track-info fields, using empty strings when no info arrived. It then clears the owner's pending
 * task and item, removes dialog 3 and shows dialog 2.
 */
package com.pritafen.japanesemeditationmusic;

final class InfoCallbackAdapter implements InfoCallback
{
	final Radio248771 owner;
	final AudioItem item;
	InfoCallbackAdapter(Radio248771 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	@Override
	final public void onTrackInfo(TrackInfo info)
	{
		owner.removeDialog(3);
		owner.pendingInfoTask = null;
		owner.trackInfoTitle = item.title;
		if (info != null)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingItem = null;
		owner.showDialog(2);
	}
}
