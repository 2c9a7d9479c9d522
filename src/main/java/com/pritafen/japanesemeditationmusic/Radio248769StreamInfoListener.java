package com.pritafen.japanesemeditationmusic;

final class Radio248769StreamInfoListener
         implements ShoutcastInfoTask.Listener
{
    final Radio248769 outer;
    final AudioItem item;

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        outer.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the URL in lastBadHtml. Other error codes are ignored.
        if (i == -3 || i == -1)
        {
            outer.lastBadHtml = s;
        }
    }

    Radio248769StreamInfoListener(Radio248769 radio, AudioItem audioitem)
    {
        outer = radio;
        item = audioitem;
    }
}
