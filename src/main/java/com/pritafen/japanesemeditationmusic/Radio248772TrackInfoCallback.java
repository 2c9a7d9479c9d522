package com.pritafen.japanesemeditationmusic;

final class Radio248772TrackInfoCallback implements InfoCallback {
    final Radio248772 owner;
    final AudioItem item;

    Radio248772TrackInfoCallback(Radio248772 paramRadio248772, AudioItem paramAudioItem) {
        owner = paramRadio248772;
        item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo) {
        // Dialog 3 and the finished task are cleared first.
        owner.removeDialog(3);
        owner.metadataTask = null;
        owner.infoTitle = item.title;
        // With no info, the fields are blanked so values from an earlier track do not carry over.
        if (paramTrackInfo != null) {
            owner.infoArtist = paramTrackInfo.artist;
            owner.infoAlbum = paramTrackInfo.album;
            owner.infoYear = paramTrackInfo.year;
        }
        else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }

        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        // The scroll position is reset before dialog 2 is shown, so the dialog opens at the top.
        owner.infoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(2);
    }
}
