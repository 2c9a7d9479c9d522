package com.pritafen.japanesemeditationmusic;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: SET_DOWNLOADED marks
 * KEY as downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the registered map, else the one
 * read from the file, else a new one) and writes it to that file. SAVED echoes the request's
 * extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT); ERROR carries KEY. It is started with
 * startForegroundService, so it enters the foreground on each start.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "com.pritafen.japanesemeditationmusic.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.enterForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.pritafen.japanesemeditationmusic.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, fileName);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            map.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.write(this, fileName);
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.pritafen.japanesemeditationmusic.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
