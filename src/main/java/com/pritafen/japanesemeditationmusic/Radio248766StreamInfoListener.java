package com.pritafen.japanesemeditationmusic;

/**
 * Binds the owner and the item so the metadata download results go back to that item.
 */
final class Radio248766StreamInfoListener implements ShoutcastInfoTask.Listener {
    final Radio248766 owner;
    final AudioItem item;

    Radio248766StreamInfoListener(Radio248766 paramRadio, AudioItem paramAudioItem) {
            this.owner = paramRadio;
            this.item = paramAudioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
            this.owner.showTrackInfo(this.item, trackMetadata);
    }

    @Override
    public final void onError(String string, int i) {
            // Only codes -3 and -1 keep the URL as one whose statistics never answer. All other codes are ignored.
            if ((i == -3) || (i == -1))
                    this.owner.lastBadHtml = string;
    }
}
