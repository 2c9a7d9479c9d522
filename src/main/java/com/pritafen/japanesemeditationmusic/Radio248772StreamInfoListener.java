package com.pritafen.japanesemeditationmusic;

final class Radio248772StreamInfoListener implements ShoutcastInfoTask.Listener {
    final Radio248772   owner;
    final AudioItem    item;

    Radio248772StreamInfoListener(Radio248772 paramRadio248772, AudioItem paramAudioItem) {
        owner = paramRadio248772;
        item = paramAudioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        owner.showTrackInfo(item, trackMetadata);
    }

    @Override
    public final void onError(String paramString, int paramInt) {
        // Only error codes -3 and -1 store the URL in lastBadHtml. Other codes leave it
        // unchanged.
        if ((paramInt == -3) || (paramInt == -1)) owner.lastBadHtml = paramString;
    }
}
