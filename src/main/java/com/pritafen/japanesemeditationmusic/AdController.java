package com.pritafen.japanesemeditationmusic;

/**
 * The download cache's own interface, implemented by AudioCacheService: the item setters that the
 * screens call on a bound cache service, keyed by the track uri.
 */
public interface AdController {

    /**
     * Told of every change of an item's state.
     */
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheState state);
    }

    void setItemProgress(String uri, int progress);

    void setProgressStatus(String uri, int progress, CacheItem.CacheState state);

    void setItemStatus(String uri, CacheItem.CacheState state);

    void setItemDownloaded(String uri, boolean downloaded);
}
