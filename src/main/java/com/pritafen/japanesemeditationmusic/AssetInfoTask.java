package com.pritafen.japanesemeditationmusic;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled audio file, executed with its AssetFileDescriptor, which it closes.
 * The callback gets them on the main thread, or null.
 */
public class AssetInfoTask extends AudioInfoTask<AssetFileDescriptor, TrackInfo> {
    private final InfoCallback callback;

    public AssetInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // Not a file the retriever can read.
            return null;
        } finally {
            TrackInfo.release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
