package com.pritafen.japanesemeditationmusic;

final class Radio248772$16 implements InfoCallback {
    final Radio248772 owner;
    final AudioItem item;

    Radio248772$16(Radio248772 paramRadio248772, AudioItem paramAudioItem) {
        owner = paramRadio248772;
        item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo) {
        // Dialog 3 and its timeout are cleared first, so the timeout path cannot also fire after
        // info arrives.
        owner.removeDialog(3);
        Radio248772.cancelTrackInfoTimeout(owner);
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
        // The text is built before dialog 2 is shown, so the dialog opens with this track's data.
        Radio248772.updateTrackInfoText(owner);
        owner.showingTrackInfo = true;
        Radio248772.refreshTrackInfoState(owner);
        owner.showDialog(2);
    }
}
