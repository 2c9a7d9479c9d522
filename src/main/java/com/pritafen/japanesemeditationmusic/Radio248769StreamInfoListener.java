/*
 * Relays one metadata download's outcome to its Radio248769. Results go to showTrackInfo and only
 * some failures are recorded.
 */
package com.pritafen.japanesemeditationmusic;

final class Radio248769StreamInfoListener
         implements ShoutcastInfoTask.Listener
{
    final Radio248769 outer;
    final AudioItem item;

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        // The item bound at construction goes along, so results are tied to the item they were
        // requested for.
        outer.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String url, int responseCode)
    {
        // Only codes -3 and -1 keep the URL in lastBadHtml. Other error codes are ignored.
        if (responseCode == -3 || responseCode == -1)
        {
            outer.lastBadHtml = url;
        }
    }

    Radio248769StreamInfoListener(Radio248769 radio, AudioItem audioitem)
    {
        outer = radio;
        item = audioitem;
    }
}
