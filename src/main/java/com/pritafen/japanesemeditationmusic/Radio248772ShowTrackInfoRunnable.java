/*
 * Closes dialog 3 on Radio248772, clears its pending task and item, and opens dialog 2 with that
 * item's text.
 */
package com.pritafen.japanesemeditationmusic;

final class Radio248772ShowTrackInfoRunnable implements Runnable {
    final Radio248772 owner;
    final AudioItem item;

    Radio248772ShowTrackInfoRunnable(Radio248772 paramRadio248772, AudioItem paramAudioItem) {
        owner = paramRadio248772;
        item = paramAudioItem;
    }

    @Override
    public final void run() {
        // Fallback with no metadata: only the item's title and description are shown, in dialog 2.
        owner.removeDialog(3);
        owner.metadataTask = null;
        owner.pendingItem = null;
        owner.infoTitle = item.title;
        // Blanked so that an earlier track's artist, album, year and stream values never show.
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        // Reset so that dialog 2 opens scrolled to the top.
        owner.infoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
