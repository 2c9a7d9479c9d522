/*
 * Passes a ShoutcastInfoTask's results to the radio: metadata is shown for the held item through
 * showTrackInfo. On error codes -1 and -3 the html is stored in lastBadHtml; other codes are
 * ignored.
 */
package com.pritafen.japanesemeditationmusic;

final class RadioTrackInfoListener implements ShoutcastInfoTask.Listener {
    final  AudioItem item;
    final  Radio248770 radio;
    RadioTrackInfoListener(Radio248770 radio252, AudioItem item)
    {
        radio = radio252;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata meta)
    {
        radio.showTrackInfo(item, meta);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // keep the failing URL for these two error codes
        if (errorCode == -3 || errorCode == -1) {
            radio.lastBadHtml = html;
        }
    }
}
