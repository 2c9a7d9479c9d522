package com.pritafen.japanesemeditationmusic;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of an audio file that is not an asset, executed with its http(s) URL or its path.
 * The callback gets them on the main thread, or null.
 */
public class RemoteInfoLoader extends AudioInfoTask<String, TrackInfo> {
    private final InfoCallback callback;

    public RemoteInfoLoader(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http:") || uri.startsWith("https:")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // Not a file the retriever can reach or read.
            return null;
        } finally {
            TrackInfo.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
