package com.pritafen.japanesemeditationmusic;

/**
 * Receives what a file's tag lookup (AssetInfoTask, RemoteInfoLoader) read, on the main thread:
 * null when the file has no tags or could not be read.
 */
public interface InfoCallback {
    void onTrackInfo(TrackInfo info);
}
