package com.pritafen.japanesemeditationmusic;

/**
 * One entry of an AudioCacheMap: the track uri (the key), the cached file's name or path, whether
 * the file has been downloaded, the item's state and its stored progress.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public String uri;
    public String fileName;
    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    public int progress;

    public CacheItem(String uri) {
        this.uri = uri;
    }

    public static CacheItem empty() {
        return new CacheItem("");
    }
}
