/*
 * Keeps a cache of downloaded audio files for one named cache file at a time and coordinates four
 * helper services through local broadcasts. Calls such as startDownload, setCurrentFile and
 * mergeAndDelete start FileDownloader, AudioCacheSaver, AudioCacheLoader or AudioCacheUpdater. The
 * four inner receivers turn those services' result broadcasts into updates of the current
 * AudioCacheMap and into AudioCache broadcasts for the rest of the app. A static registry maps
 * cache file names to AudioCacheMap objects, so a map that was loaded, saved or merged can be
 * found again by name. Each startDownload call for a uri not already pending raises
 * foregroundCount; a matching end broadcast lowers it, and reaching zero saves unsaved changes and
 * leaves the foreground. Receivers are registered in onCreate and removed in onDestroy, so the
 * broadcast-driven state changes happen only between those two calls.
 */
package com.pritafen.japanesemeditationmusic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AdController so callers can set progress, status and the downloaded flag of items in
 * the current map. Each of those setters does nothing once cacheMap is null after onDestroy.
 */
public class AudioCacheService extends Service implements AdController {

    /**
     * Size argument for the maps built by the constructor and by switchCache; onCreate writes the
     * same 1024 literally when it builds a replacement map.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Handles AudioCacheLoader results. A broadcast carrying MERGE_AND_DELETE answers a
     * mergeAndDelete request and folds that file into the current map. Any other LOADED matters
     * only when its name equals currentName. CANCELLED, FILE_NOT_FOUND and ERROR matter only when
     * the name equals loadingFilename, the load this service is waiting for.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;
            if ("com.pritafen.japanesemeditationmusic.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                fileName = intent.getStringExtra("com.pritafen.japanesemeditationmusic.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // The merge branch acts only when the loaded name differs from currentName and
                    // a map is registered under that name; otherwise it returns without a
                    // broadcast.
                    if (intent.getBooleanExtra("com.pritafen.japanesemeditationmusic.extra.MERGE_AND_DELETE", false)) {
                        boolean broadcastIt = false;
                        if (!fileName.equals(AudioCacheService.this.currentName)) {
                            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
                            if (cacheMap != null) {
                                if (cacheMap != null) {
                                    // The loaded map takes over the service's delete and status
                                    // listeners before it becomes current, so item events from it
                                    // still reach the UI broadcasts and lastChangeTime.
                                    cacheMap.deleteListener = AudioCacheService.this.cacheMapListener;
                                    cacheMap.statusListener = AudioCacheService.this.statusListener;
                                    // The map in use is passed to mergeFrom of the loaded map, and
                                    // the loaded map then replaces it and is registered under
                                    // currentName. Both names point at the same map until the
                                    // loaded file's name is removed from the registry below.
                                    if (cacheMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                                        cacheMap.mergeFrom(AudioCacheService.this.cacheMap);
                                    }
                                    AudioCacheService.this.cacheMap = cacheMap;
                                    AudioCacheService.putCacheMap(AudioCacheService.this.currentName, AudioCacheService.this.cacheMap);
                                }
                                // The merged cache file is no longer needed
                                File file = AudioCacheService.this.getFileStreamPath(fileName);
                                // The deletion runs on an AsyncFileDeleter whose callback ignores
                                // the result, and it is started only when the file still exists.
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                                        public final void onDeleted(boolean fileDeleted) {
                                        }
                                    }).execute(new String[]{path});
                                }
                                // Marking the name in preferences makes later mergeAndDelete calls
                                // for it return at once, since isNotFound is checked there before
                                // any load is requested.
                                AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0 && AudioCacheService.cacheMaps != null) {
                                    AudioCacheService.cacheMaps.remove(fileName);
                                }
                                broadcastIt = true;
                            }
                        }
                        if (broadcastIt) {
                            // Bumping lastChangeTime makes hasUnsavedChanges true, so the merged
                            // content is written by the next saveIfChanged or ONLY_IF_CHANGED
                            // save.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(fileName);
                            return;
                        }
                        return;
                    } else if (fileName.equals(AudioCacheService.this.currentName)) {
                        AudioCacheService.this.switchCache(fileName, true);
                        // A queued load for the same name is now satisfied, so the saver receiver
                        // must not start it again after the next save.
                        if (fileName.equals(AudioCacheService.this.pendingLoadName)) {
                            AudioCacheService.this.pendingLoadName = "";
                        }
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(fileName);
                        // Clearing loadingFilename lets startLoader accept the same name again on
                        // a later request.
                        AudioCacheService.this.loadingFilename = "";
                        return;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            } else if ("com.pritafen.japanesemeditationmusic.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.pritafen.japanesemeditationmusic.extra.FILENAME");
                // Only the load this service is waiting for is reported; cancellations for other
                // names are dropped.
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.loadingFilename = "";
                    return;
                }
                return;
            } else if ("com.pritafen.japanesemeditationmusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                fileName = intent.getStringExtra("com.pritafen.japanesemeditationmusic.extra.FILENAME");
                // A missing file in a merge request is recorded, so mergeAndDelete does not ask
                // for it again; no broadcast goes out for it.
                if (intent.getBooleanExtra("com.pritafen.japanesemeditationmusic.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                    return;
                } else if (fileName == null) {
                    return;
                } else {
                    // A missing file for the load in progress is reported as a generic error and
                    // frees loadingFilename.
                    if (fileName.equals(AudioCacheService.this.loadingFilename)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFilename = "";
                        return;
                    }
                    return;
                }
            } else if (!"com.pritafen.japanesemeditationmusic.AudioCacheLoader.broadcast.ERROR".equals(action) || intent.getBooleanExtra("com.pritafen.japanesemeditationmusic.extra.MERGE_AND_DELETE", false)) {
                return;
            } else {
                fileName = intent.getStringExtra("com.pritafen.japanesemeditationmusic.extra.FILENAME");
                // An ERROR for the load in progress is reported like FILE_NOT_FOUND, and
                // loadingFilename is cleared.
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                    return;
                }
                return;
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for the file named in savingFilename; results for other
     * names are ignored. Each of SAVED, CANCELLED and ERROR clears savingFilename and then starts
     * any load queued in pendingLoadName, so the queued load runs only after the save it waited
     * for has ended.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;
            if ("com.pritafen.japanesemeditationmusic.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                fileName = intent.getStringExtra("com.pritafen.japanesemeditationmusic.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFilename)) {
                    // lastSaveTime takes the time the save started, not the time it ended, so a
                    // change made while the save ran keeps lastChangeTime ahead of it. Example:
                    // the save starts at 1000, an item changes at 1500, and SAVED arrives at 2000;
                    // lastSaveTime becomes 1000 and hasUnsavedChanges stays true because 1500 >
                    // 1000.
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;
                    AudioCacheService.this.broadcastSaved(fileName);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.pendingLoadName != null && AudioCacheService.this.pendingLoadName.length() > 0) {
                        // startLoader itself clears pendingLoadName when the names match; clearing
                        // it again here also covers the case where startLoader skipped a name it
                        // was already loading.
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingLoadName);
                        AudioCacheService.this.pendingLoadName = "";
                        return;
                    }
                    return;
                }
                return;
            } else if ("com.pritafen.japanesemeditationmusic.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.pritafen.japanesemeditationmusic.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFilename)) {
                    // A cancelled save leaves lastSaveTime unchanged, so the changes still count
                    // as unsaved.
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.pendingLoadName != null && AudioCacheService.this.pendingLoadName.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingLoadName);
                        AudioCacheService.this.pendingLoadName = "";
                        return;
                    }
                    return;
                }
                return;
            } else if ("com.pritafen.japanesemeditationmusic.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.pritafen.japanesemeditationmusic.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFilename)) {
                    // A failed save also leaves lastSaveTime unchanged, so a later saveIfChanged
                    // tries again.
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.pendingLoadName != null && AudioCacheService.this.pendingLoadName.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingLoadName);
                        AudioCacheService.this.pendingLoadName = "";
                        return;
                    }
                    return;
                }
                return;
            } else {
                return;
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. inCurrent tells whether the download was started for the
     * cache file that is current now. A broadcast is also handled when the current map already
     * contains its uri, and CANCELLED and ERROR are handled as well when the uri is still pending.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String file = intent.getStringExtra("com.pritafen.japanesemeditationmusic.extra.AUDIO_CACHE_FILENAME");
            // The name is the currentName stamped by startDownload, so a download begun before
            // setCurrentFile switched files is no longer inCurrent even though it was started by
            // this service.
            boolean inCurrent = file != null && file.equals(AudioCacheService.this.currentName);
            String uri;
            if ("com.pritafen.japanesemeditationmusic.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                uri = intent.getStringExtra("com.pritafen.japanesemeditationmusic.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (inCurrent || AudioCacheService.this.cacheMap.contains(uri))) {
                    String path = intent.getStringExtra("com.pritafen.japanesemeditationmusic.extra.TO_PATH");
                    // update file status here
                    AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
                    // The uri is made pending here as well, so the DOWNLOADED, CANCELLED or ERROR
                    // that follows takes the foreground path; the set keeps a single entry if it
                    // was already present.
                    AudioCacheService.this.addPendingDownload(uri);
                    AudioCacheService.this.broadcastDownloading(uri, path);
                    return;
                }
                return;
            }
            if ("com.pritafen.japanesemeditationmusic.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                uri = intent.getStringExtra("com.pritafen.japanesemeditationmusic.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (inCurrent || AudioCacheService.this.cacheMap.contains(uri)) {
                        String path = intent.getStringExtra("com.pritafen.japanesemeditationmusic.extra.TO_PATH");
                        // update file status here
                        AudioCacheService.this.cacheMap.setDownloaded(uri, true);
                        AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                        // Autoplay sends the PendingIntent that startDownload put in the download
                        // request; a PendingIntent that was cancelled is skipped without error.
                        if (intent.getBooleanExtra("com.pritafen.japanesemeditationmusic.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.pritafen.japanesemeditationmusic.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // inForeground must be computed before the uri is removed from
                        // pendingDownloads below; after the removal isPendingDownload would be
                        // false, and a pending download of another cache file would not lower the
                        // count.
                        boolean inForeground = (!inCurrent && !AudioCacheService.this.isPendingDownload(uri)) ? false : true;
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(uri);
                            // pendingDownloads returns to null when empty, a state that
                            // isPendingDownload and addPendingDownload both handle.
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(uri, path);
                        if (inForeground) {
                            AudioCacheService.this.foregroundCount = AudioCacheService.this.foregroundCount - 1;
                            // When the last outstanding download ends, pending changes are saved
                            // and the notification is removed. The clamp to zero keeps an extra
                            // end broadcast from driving the count negative.
                            if (AudioCacheService.this.foregroundCount <= 0) {
                                AudioCacheService.this.foregroundCount = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // This step runs whenever the download belongs to another cache name, even
                    // when the current map also holds the uri, so such a download is recorded both
                    // here and in its own file.
                    if (!inCurrent) {
                        // The download belongs to another cache file, let the updater record it there
                        String path = intent.getStringExtra("com.pritafen.japanesemeditationmusic.extra.TO_PATH");
                        if (file != null && !file.isEmpty()) {
                            if (uri != null && !uri.isEmpty() && path != null && !path.isEmpty()) {
                                Intent updaterIntent = new Intent("com.pritafen.japanesemeditationmusic.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                                if (intent != null) {
                                    // The downloader broadcast's extras are copied first and the
                                    // three explicit extras are written after them, so those three
                                    // override any copied value with the same key.
                                    updaterIntent.putExtras(intent.getExtras());
                                }
                                updaterIntent.putExtra("com.pritafen.japanesemeditationmusic.extra.AUDIO_CACHE_FILENAME", file);
                                updaterIntent.putExtra("com.pritafen.japanesemeditationmusic.extra.KEY", uri);
                                updaterIntent.putExtra("com.pritafen.japanesemeditationmusic.extra.PATH", path);
                                ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            } else if ("com.pritafen.japanesemeditationmusic.FileDownloader.broadcast.PROGRESS".equals(action)) {
                uri = intent.getStringExtra("com.pritafen.japanesemeditationmusic.extra.FROM_URI");
                if (uri == null || uri.length() <= 0 || (!inCurrent && !AudioCacheService.this.cacheMap.contains(uri))) {
                    return;
                }
                // A missing byte count defaults to 0.
                long progressBytes = intent.getLongExtra("com.pritafen.japanesemeditationmusic.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.pritafen.japanesemeditationmusic.extra.TOTAL_BYTES", 0);
                String toPath = intent.getStringExtra("com.pritafen.japanesemeditationmusic.extra.TO_PATH");
                String displayPath = "";
                if (toPath != null) {
                    // Shows only the text after the last separator found. A backslash is searched
                    // only when there is no slash, and a path with neither is shown whole.
                    int i = toPath.lastIndexOf('/');
                    if (i < 0) {
                        i = toPath.lastIndexOf('\\');
                    }
                    // Examples: "/cache/a/track.mp3" shows "track.mp3", "C:\music\b.mp3" shows
                    // "b.mp3", and "x/y\z" shows "y\z" because the slash is found first.
                    if (i >= 0) {
                        displayPath = toPath.substring(i + 1);
                    } else {
                        displayPath = toPath;
                    }
                }
                // The shared builder keeps its title and flags between calls, so only the text and
                // progress change here. Both byte counts are narrowed to int for setProgress.
                // Posting under the id that startForeground uses replaces the foreground
                // notification instead of adding a second one.
                Notification notification = getNotificationBuilder().setContentText(displayPath).setProgress((int) totalBytes, (int) progressBytes, false).build();
                notificationManager.notify(R.id.audio_download_notification, notification);
                return;
            } else if ("com.pritafen.japanesemeditationmusic.FileDownloader.broadcast.CANCELLED".equals(action)) {
                uri = intent.getStringExtra("com.pritafen.japanesemeditationmusic.extra.FROM_URI");
                // A cancellation is ignored unless it concerns the current file, an item of the
                // current map, or a pending uri.
                if (uri == null || uri.length() <= 0 || (!inCurrent && !AudioCacheService.this.cacheMap.contains(uri) && !AudioCacheService.this.isPendingDownload(uri))) {
                    return;
                }
                // Update status here, was cancelled
                if (inCurrent || AudioCacheService.this.cacheMap.contains(uri)) {
                    AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.CacheState.CANCELLED);
                }
                // Only a download of the current file or one still pending releases its hold on
                // the foreground. A uri known only through the current map changes status without
                // touching the count.
                if (inCurrent || AudioCacheService.this.isPendingDownload(uri)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(uri);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.foregroundCount = AudioCacheService.this.foregroundCount - 1;
                    if (AudioCacheService.this.foregroundCount <= 0) {
                        AudioCacheService.this.foregroundCount = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                        return;
                    }
                    return;
                }
                return;
            } else if (!"com.pritafen.japanesemeditationmusic.FileDownloader.broadcast.ERROR".equals(action)) {
                return;
            } else {
                uri = intent.getStringExtra("com.pritafen.japanesemeditationmusic.extra.FROM_URI");
                // The same filter as CANCELLED applies to errors.
                if (uri == null || uri.length() <= 0 || (!inCurrent && !AudioCacheService.this.cacheMap.contains(uri) && !AudioCacheService.this.isPendingDownload(uri))) {
                    return;
                }
                if (inCurrent || AudioCacheService.this.cacheMap.contains(uri)) {
                    AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.CacheState.ERROR);
                }
                // A non-empty message is sent in the FILE extra of an AudioCache ERROR broadcast,
                // with no ERROR_MESSAGE extra; without a message the generic broadcastError goes
                // out.
                String errorMessage = intent.getStringExtra("com.pritafen.japanesemeditationmusic.extra.ERROR_MESSAGE");
                if (errorMessage == null || errorMessage.length() <= 0) {
                    AudioCacheService.this.broadcastError();
                } else {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction("com.pritafen.japanesemeditationmusic.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory("android.intent.category.DEFAULT");
                    errorIntent.putExtra("com.pritafen.japanesemeditationmusic.extra.FILE", errorMessage);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(errorIntent);
                }
                if (inCurrent || AudioCacheService.this.isPendingDownload(uri)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(uri);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.foregroundCount = AudioCacheService.this.foregroundCount - 1;
                    if (AudioCacheService.this.foregroundCount <= 0) {
                        AudioCacheService.this.foregroundCount = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                        return;
                    }
                    return;
                }
                return;
            }
        }
    }

    /**
     * Handles results of AudioCacheUpdater, which the downloader receiver starts for downloads
     * that belong to another cache file. Only uris still pending here lower foregroundCount, while
     * SAVED for any non-empty key is still reported as DOWNLOADED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String uri;
            if ("com.pritafen.japanesemeditationmusic.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                uri = intent.getStringExtra("com.pritafen.japanesemeditationmusic.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra("com.pritafen.japanesemeditationmusic.extra.PATH");
                    // Autoplay is handled here too, using the extras of the updater's broadcast.
                    if (intent.getBooleanExtra("com.pritafen.japanesemeditationmusic.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.pritafen.japanesemeditationmusic.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // A uri stays pending after the downloader's DOWNLOADED when it was neither in
                    // the current file nor in the current map, so its hold on the foreground is
                    // released here instead.
                    if (AudioCacheService.this.isPendingDownload(uri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(uri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(uri, path);
                        AudioCacheService.this.foregroundCount = AudioCacheService.this.foregroundCount - 1;
                        if (AudioCacheService.this.foregroundCount <= 0) {
                            AudioCacheService.this.foregroundCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(uri, path);
                    }
                }
            } else if ("com.pritafen.japanesemeditationmusic.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                uri = intent.getStringExtra("com.pritafen.japanesemeditationmusic.extra.KEY");
                // A cancelled or failed update sends no broadcast of its own; it only releases the
                // foreground hold of a pending uri.
                if (uri != null && uri.length() > 0 && AudioCacheService.this.isPendingDownload(uri)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(uri);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.foregroundCount = AudioCacheService.this.foregroundCount - 1;
                    if (AudioCacheService.this.foregroundCount <= 0) {
                        AudioCacheService.this.foregroundCount = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if ("com.pritafen.japanesemeditationmusic.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                uri = intent.getStringExtra("com.pritafen.japanesemeditationmusic.extra.KEY");
                if (uri != null && uri.length() > 0 && AudioCacheService.this.isPendingDownload(uri)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(uri);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.foregroundCount = AudioCacheService.this.foregroundCount - 1;
                    if (AudioCacheService.this.foregroundCount <= 0) {
                        AudioCacheService.this.foregroundCount = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Static, so every instance of the service in the process shares it. putCacheMap creates it
     * lazily as a ConcurrentHashMap, and getCacheMap returns null while it does not exist.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Set in onCreate; every broadcast helper sends through it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Optional extra listener that statusListener forwards every status change to when it is set.
     */
    private AdController.StatusListener listener;
    /**
     * Name of the cache file the current map belongs to. It is empty until switchCache sets it and
     * is stamped on download and cancel requests as AUDIO_CACHE_FILENAME.
     */
    private String currentName = "";
    /**
     * Name of the save in progress, empty when none. startSaver refuses a second save of the same
     * name while it is set; it starts as null and becomes empty when onCreate registers the saver
     * receiver.
     */
    private String savingFilename;
    /**
     * Name of the load in progress, empty when none. startLoader refuses a second load of the same
     * name while it is set; the loader receiver clears it when that load ends.
     */
    private String loadingFilename;
    /**
     * A load queued behind a running save. The saver receiver starts it once the save ends, and it
     * is cleared whenever that name is loaded.
     */
    private String pendingLoadName = "";
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Uris handed to FileDownloader, or seen DOWNLOADING, whose end has not been handled yet; it
     * is null rather than empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of outstanding holds on the foreground notification; it never drops below zero
     * because every decrement clamps it.
     */
    private int foregroundCount;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Set by statusListener and after loads and merges; hasUnsavedChanges compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * When the running save began; copied to lastSaveTime when SAVED arrives.
     */
    private long saveStartTime;
    /**
     * Shared by every map that becomes current, so file deletions reported by any of them turn
     * into DELETED or ERROR broadcasts.
     */
    private AudioCacheMap.CacheMapListener cacheMapListener;
    private AudioCacheMap cacheMap;
    private AdController.StatusListener statusListener;

    public AudioCacheService() {
        // The flag tells success from failure. On failure the path is put into the
        // unable_to_delete_file message.
        cacheMapListener = new AudioCacheMap.CacheMapListener() {
            @Override
            public final void onFileDeleted(String uri, String path, boolean deleted) {
                if (deleted) {
                    AudioCacheService.this.broadcastDeleted(uri, path);
                } else {
                    // The unable_to_delete_file string receives the path as its format argument.
                    AudioCacheService.this.broadcastErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, new Object[]{path}));
                }
            }
        };
        // The initial map gets only the delete listener here; onCreate attaches statusListener to
        // it.
        cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), cacheMapListener);

        // Every status change of the current map updates lastChangeTime, so the next saveIfChanged
        // writes it. It is also broadcast as STATUS_CHANGE with the state's enum name and passed
        // on to listener when that is set.
        statusListener = new AdController.StatusListener() {
            public final void onStatusChanged(String fname, CacheItem.CacheState Status) {
                lastChangeTime = System.currentTimeMillis();
                broadcastStatusChange(fname, Status.name());
                if (listener != null) {
                    listener.onStatusChanged(fname, Status);
                }
            }
        };
    }

    /**
     * A null map removes the entry; a null or empty name is ignored, so nothing is ever stored
     * under an empty key.
     */
    public static void putCacheMap(final String cacheName, final AudioCacheMap cacheMap) {
        if (cacheName != null && cacheName.length() > 0) {
            if (AudioCacheService.cacheMaps == null) {
                AudioCacheService.cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (AudioCacheService.cacheMaps != null) {
                if (cacheMap != null) {
                    AudioCacheService.cacheMaps.put(cacheName, cacheMap);
                } else {
                    AudioCacheService.cacheMaps.remove(cacheName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map was registered, or when the name has
     * no entry.
     */
    public static AudioCacheMap getCacheMap(final String cacheName) {
        AudioCacheMap cacheMap = null;
        if (cacheName != null && cacheName.length() > 0 && AudioCacheService.cacheMaps != null) {
            cacheMap = AudioCacheService.cacheMaps.get(cacheName);
        }
        return cacheMap;
    }

    // Remembers that a cache file has already been merged or is missing
    private static void markNotFound(final Context context, final String cacheName) {
        if (cacheName != null && cacheName.length() > 0) {
            // Uses the private preferences file "AudioCacheService"; for a name such as "songs"
            // the flag is stored under the key "notfound_songs". apply writes in the background,
            // but the in-memory value is visible to isNotFound at once.
            final SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", 0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + cacheName, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Reads the flag that markNotFound writes; false for null or empty names and for names never
     * marked. Nothing in this class clears the flag, so a marked name stays excluded from
     * mergeAndDelete.
     */
    private static boolean isNotFound(final Context context, final String cacheName) {
        boolean boolean1 = false;
        if (cacheName != null && cacheName.length() > 0) {
            final SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", 0);
            if (sharedPreferences != null) {
                boolean1 = sharedPreferences.getBoolean("notfound_" + cacheName, false);
            }
        }
        return boolean1;
    }

    /**
     * Each call raises the count and posts the notification as the foreground one, under the id
     * that progress updates use; it must be paired with exactly one decrement.
     */
    private void startForegroundNotification(final Notification notification) {
        ++this.foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Leaves the foreground only when no hold remains; unlike the receivers' release path, it does
     * not save.
     */
    private void releaseForegroundNotification() {
        --this.foregroundCount;
        if (this.foregroundCount <= 0) {
            this.foregroundCount = 0;
            stopForeground(true);
        }
    }

    /**
     * Writes the current map under currentName only when hasUnsavedChanges is true; startSaver
     * still skips an empty currentName or a save of that name already running.
     */
    private void saveIfChanged() {
        if (this.hasUnsavedChanges()) {
            this.startSaver(this.currentName, this.cacheMap);
        }
    }

    /**
     * Makes the map registered under currentName the current one. With no registered map, a new
     * one is registered and filled later by the loader's LOADED broadcast. The boolean, when true,
     * merges the in-memory items into the registered or new map.
     */
    private void switchCache(final String currentName, final boolean merge) {
        final AudioCacheMap cacheMap = getCacheMap(currentName);
        if (cacheMap == null) {
            final AudioCacheMap previous = this.cacheMap;
            this.cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), this.cacheMapListener);
            this.cacheMap.statusListener = this.statusListener;
            if (merge && previous != null) {
                this.cacheMap.mergeFrom(previous);
            }
            putCacheMap(currentName, this.cacheMap);
            // The loader's LOADED broadcast for this name later calls switchCache again with merge
            // true, and that call finds this registered map.
            this.startLoader(currentName);
        } else {
            cacheMap.deleteListener = this.cacheMapListener;
            cacheMap.statusListener = this.statusListener;
            // Merging is skipped when the registered map already is the current one, so a map is
            // never passed to its own mergeFrom.
            if (merge && this.cacheMap != null && cacheMap != this.cacheMap) {
                cacheMap.mergeFrom(this.cacheMap);
            }
            this.cacheMap = cacheMap;
        }
        this.currentName = currentName;
    }

    // True when the cache changed after the last successful save
    private boolean hasUnsavedChanges() {
        // Example: a change at 500 and a save started at 400 mean unsaved; a change at 300 and a
        // save at 400 mean saved. Equal times count as saved.
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Every AudioCache broadcast goes through the LocalBroadcastManager with category DEFAULT, so
     * only receivers in this process with a matching filter get it.
     */
    private void broadcastSaved(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.pritafen.japanesemeditationmusic.AudioCache.broadcast.SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.pritafen.japanesemeditationmusic.extra.FILENAME", fileName);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.pritafen.japanesemeditationmusic.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.pritafen.japanesemeditationmusic.extra.FILENAME", fileName);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports a download reaching DOWNLOADING, echoing the downloader's uri and target path.
     */
    void broadcastDownloading(final String uri, final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.pritafen.japanesemeditationmusic.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.pritafen.japanesemeditationmusic.extra.FROM_URI", uri);
        intent.putExtra("com.pritafen.japanesemeditationmusic.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both for downloads finished in this file and for those recorded by AudioCacheUpdater in
     * another file.
     */
    void broadcastDownloaded(final String uri, final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.pritafen.japanesemeditationmusic.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.pritafen.japanesemeditationmusic.extra.FROM_URI", uri);
        intent.putExtra("com.pritafen.japanesemeditationmusic.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The uri goes in the FILE extra and the state's enum name, for example DOWNLOADING, goes in
     * STATUS.
     */
    void broadcastStatusChange(final String uri, final String status) {
        final Intent intent = new Intent();
        intent.setAction("com.pritafen.japanesemeditationmusic.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.pritafen.japanesemeditationmusic.extra.STATUS", status);
        intent.putExtra("com.pritafen.japanesemeditationmusic.extra.FILE", uri);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by startDownload when the file recorded for the uri already exists, instead of starting
     * a download.
     */
    private void broadcastAlreadyInCache(final String uri, final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.pritafen.japanesemeditationmusic.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.pritafen.japanesemeditationmusic.extra.FROM_URI", uri);
        intent.putExtra("com.pritafen.japanesemeditationmusic.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both loader and saver cancellations; only the file name tells them apart.
     */
    void broadcastCancelled(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.pritafen.japanesemeditationmusic.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.pritafen.japanesemeditationmusic.extra.FILENAME", fileName);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * With FILE empty and no ERROR_MESSAGE, receivers learn that an operation failed but not which
     * one.
     */
    void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.pritafen.japanesemeditationmusic.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.pritafen.japanesemeditationmusic.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries both the uri and a readable message; used when deleting a cached file fails.
     */
    void broadcastErrorMessage(final String uri, final String message) {
        final Intent intent = new Intent();
        intent.setAction("com.pritafen.japanesemeditationmusic.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.pritafen.japanesemeditationmusic.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.pritafen.japanesemeditationmusic.extra.FILE", uri);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(final String uri, final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.pritafen.japanesemeditationmusic.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.pritafen.japanesemeditationmusic.extra.FROM_URI", uri);
        intent.putExtra("com.pritafen.japanesemeditationmusic.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Built once and reused, so each build carries the settings from earlier setContentText and
     * setProgress calls. Its channel id matches the channel that onCreate creates on API 26 and
     * later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the current map under the given name, which may differ from currentName when
     * SAVE_CACHE names a file.
     */
    private void saveCache(final String fileName) {
        this.startSaver(fileName, this.cacheMap);
    }

    /**
     * Registers the current map under currentName before saving, so getCacheMap finds it when that
     * name becomes current again.
     */
    private void saveCurrentCache() {
        putCacheMap(this.currentName, this.cacheMap);
        this.saveCache(this.currentName);
    }

    /**
     * Only the name travels in the intent; the map is put into the static registry under that name
     * just before the service starts. An empty name, a null map, or a save of the same name
     * already running starts nothing.
     */
    private void startSaver(final String fileName, final AudioCacheMap audioCacheMap) {
        if (fileName != null && fileName.length() > 0 && audioCacheMap != null && !fileName.equals(this.savingFilename)) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(fileName, audioCacheMap);
            intent.putExtra("com.pritafen.japanesemeditationmusic.extra.FILENAME", fileName);
            this.savingFilename = fileName;
            // Taken before the service starts, so any change from this moment on counts as newer
            // than this save.
            this.saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * The ArraySet keeps one copy of each uri, so repeated adds for one download are harmless.
     */
    private void addPendingDownload(final String uri) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<String>();
        }
        this.pendingDownloads.add(uri);
    }

    /**
     * False for a null uri or while no download is pending.
     */
    final boolean isPendingDownload(final String uri) {
        return this.pendingDownloads != null && uri != null && this.pendingDownloads.contains(uri);
    }

    /**
     * The four AdController setters forward to the current map and do nothing after onDestroy has
     * cleared it.
     */
    @Override
    public final void setItemProgress(final String uri, final int progress) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(uri, progress);
        }
    }

    @Override
    public final void setProgressStatus(final String uri, final int progress, final CacheItem.CacheState state) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgressAndStatus(uri, progress, state);
        }
    }

    @Override
    public final void setItemStatus(final String uri, final CacheItem.CacheState state) {
        if (this.cacheMap != null) {
            this.cacheMap.setStatus(uri, state);
        }
    }

    @Override
    public final void setItemDownloaded(final String uri, final boolean downloaded) {
        if (this.cacheMap != null) {
            this.cacheMap.setDownloaded(uri, downloaded);
        }
    }

    /**
     * Plain download with no forced overwrite, autoplay or PendingIntent.
     */
    public final boolean download(final String uri) {
        return this.startDownload(uri, false, false, null);
    }

    /**
     * forceDownload starts a new download even when the file exists. autoplay asks for playback
     * through the PendingIntent once the download is done. Returns true when the file is
     * already pending, already present, or handed to FileDownloader.
     */
    public final boolean startDownload(final String uri, final boolean forceDownload, final boolean autoplay, final PendingIntent pendingIntent) {
        // A uri already pending returns before the count is raised, so repeated requests for one
        // download hold the foreground only once.
        if (this.isPendingDownload(uri)) {
            return true;
        }
        // The foreground notification goes up before any check; each path below that returns
        // without starting a download pairs it with releaseForegroundNotification.
        this.startForegroundNotification(this.getNotificationBuilder().setContentText("").build());
        if (this.cacheMap != null && uri != null && uri.length() > 0) {
            // Check if we have already downloaded this file
            if (!forceDownload && cacheMap.isDownloaded(uri)) {
                String filename = cacheMap.getPath(uri);
                // If the recorded file no longer exists, the request goes on to download it again.
                if (new File(filename).exists()) {
                    cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(uri, filename);
                    this.releaseForegroundNotification();
                    return true;
                }
            }

            // Without a network, as well as with no map or an empty uri, the request falls through
            // to the release and returns false.
            if (NetworkState.isAvailable()) {
                cacheMap.setStatus(uri, CacheItem.CacheState.QUEUED);
                File cacheDirectory = new File(cacheMap.getDirectory());
                cacheDirectory.mkdirs();
                // The path from createPath is stored on the item before the intent is built, and
                // TO_PATH reads it back from the map.
                String tempFile = cacheMap.createPath(uri);
                cacheMap.setPath(uri, tempFile);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.pritafen.japanesemeditationmusic.extra.FROM_URI", uri);
                downloadIntent.putExtra("com.pritafen.japanesemeditationmusic.extra.TO_PATH", cacheMap.getPath(uri));
                downloadIntent.putExtra("com.pritafen.japanesemeditationmusic.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.pritafen.japanesemeditationmusic.extra.AUTOPLAY", autoplay);
                // AUDIO_CACHE_FILENAME ties the download to the file current now;
                // FileDownloaderReceiver compares it with currentName when results arrive.
                downloadIntent.putExtra("com.pritafen.japanesemeditationmusic.extra.AUDIO_CACHE_FILENAME", this.currentName);
                downloadIntent.putExtra("com.pritafen.japanesemeditationmusic.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    downloadIntent.putExtra("com.pritafen.japanesemeditationmusic.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                downloadIntent.putExtra("com.pritafen.japanesemeditationmusic.extra.OVERWRITE", false);
                ArrayList<String> strings = new ArrayList<>();
                strings.add("text/html");
                downloadIntent.putStringArrayListExtra("com.pritafen.japanesemeditationmusic.extra.UNACCEPTABLE_MIME_TYPES", strings);
                this.startService(downloadIntent);
                // The uri becomes pending only after the service is started; a DOWNLOADING
                // broadcast that adds it again changes nothing.
                this.addPendingDownload(uri);
                return true;
            }
        }
        this.releaseForegroundNotification();
        return false;
    }

    /**
     * Empty string when no map is present, for example after onDestroy.
     */
    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    /**
     * Only a QUEUED or DOWNLOADING item is cancelled; the outcome arrives later as the
     * downloader's CANCELLED broadcast, which updates status and the foreground count.
     */
    public final void cancelDownload(final String uri) {
        if (this.cacheMap != null && uri != null && uri.length() > 0) {
            final CacheItem.CacheState cacheState = this.cacheMap.getStatus(uri);
            if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                final Intent intent = new Intent("com.pritafen.japanesemeditationmusic.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.pritafen.japanesemeditationmusic.extra.FROM_URI", uri);
                intent.putExtra("com.pritafen.japanesemeditationmusic.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.pritafen.japanesemeditationmusic.extra.AUDIO_CACHE_FILENAME", this.currentName);
                this.startService(intent);
            }
        }
    }

    public final boolean deleteCachedFile(final String uri) {
        // Returns false unless the map exists, the uri is non-empty, NetworkState reports a
        // network and the item is marked downloaded.
        if (this.cacheMap != null && uri != null && uri.length() > 0 && NetworkState.isAvailable() && this.cacheMap.isDownloaded(uri)) {
            final String path = this.cacheMap.getPath(uri);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                        public final void onDeleted(final boolean deleted) {
                            if (deleted) {
                                // Only a successful deletion clears the downloaded flag and resets
                                // the status to READY; on failure the item keeps its state.
                                AudioCacheService.this.cacheMap.setDownloaded(uri, false);
                                AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                                AudioCacheService.this.broadcastDeleted(uri, path);
                            } else {
                                AudioCacheService.this.broadcastErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, new Object[]{path}));
                            }
                        }
                    }).execute(new String[]{path});
                } else {
                    // A file already gone is treated as deleted at once, without a DELETED
                    // broadcast.
                    this.cacheMap.setDownloaded(uri, false);
                    this.cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                }
            }
            // True means the request was accepted, not that the file is gone; the result comes
            // later as DELETED or as an ERROR with a message.
            return true;
        }
        return false;
    }

    public final String getCachedFilePath(final String uri) {
        if (this.cacheMap != null) {
            return this.cacheMap.getPath(uri);
        }
        return "";
    }

    public final String getTempPath(final String uri) {
        if (this.cacheMap != null) {
            return this.cacheMap.getTempPath(uri);
        }
        return "";
    }

    public final boolean containsItem(final String uri) {
        return this.cacheMap != null && this.cacheMap.contains(uri);
    }

    public final boolean isDownloaded(final String uri) {
        return this.cacheMap != null && this.cacheMap.isDownloaded(uri);
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no map.
     */
    public final CacheItem getCacheItem(final String uri) {
        if (this.cacheMap != null) {
            return this.cacheMap.getItem(uri);
        }
        return CacheItem.empty();
    }

    /**
     * A null or empty name, or the name already being loaded, starts nothing. The result arrives
     * through AudioCacheLoaderReceiver.
     */
    final void startLoader(final String loadingFilename) {
        if (loadingFilename != null && loadingFilename.length() > 0 && !loadingFilename.equals(this.loadingFilename)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.pritafen.japanesemeditationmusic.extra.FILENAME", loadingFilename);
            this.loadingFilename = loadingFilename;
            this.startService(intent);
            if (loadingFilename.equals(this.pendingLoadName)) {
                this.pendingLoadName = "";
            }
        }
    }

    /**
     * fileName must not be null; an empty name or the current name changes nothing.
     */
    public final void setCurrentFile(final String fileName) {
        if (fileName.length() > 0) {
            if (this.cacheMap != null) {
                if (fileName.equals(this.currentName)) {
                    return;
                }
                // With no current name yet, the items gathered in the map in use are carried into
                // the new file's map instead of being saved under an empty name.
                if (this.currentName == null || this.currentName.length() <= 0) {
                    this.switchCache(fileName, true);
                    return;
                }
                // Otherwise the current map is registered and saved under its own name, and the
                // switch goes ahead without merging.
                this.saveCurrentCache();
            }
            this.switchCache(fileName, false);
        }
    }

    /**
     * Does nothing for the current file, an empty name, or a name already marked not found. The
     * loader answers with MERGE_AND_DELETE set, which sends the result into the merge branch of
     * AudioCacheLoaderReceiver.
     */
    public final void mergeAndDelete(final String fileName) {
        if (fileName.length() > 0 && !isNotFound(this, fileName) && !fileName.equals(this.currentName)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.pritafen.japanesemeditationmusic.extra.FILENAME", fileName);
            intent.putExtra("com.pritafen.japanesemeditationmusic.extra.MERGE_AND_DELETE", true);
            this.startService(intent);
        }
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26; the low-importance channel keeps the
        // progress notification silent, with no lights, vibration or badge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The constructor's map is kept; it is replaced only when missing or when it is the shared
        // EMPTY instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(1024, cacheMapListener);
        }
        cacheMap.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pritafen.japanesemeditationmusic.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.pritafen.japanesemeditationmusic.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.pritafen.japanesemeditationmusic.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.pritafen.japanesemeditationmusic.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.pritafen.japanesemeditationmusic.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pritafen.japanesemeditationmusic.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.pritafen.japanesemeditationmusic.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.pritafen.japanesemeditationmusic.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // savingFilename is set to empty here so startSaver can compare it without meeting
                // null.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pritafen.japanesemeditationmusic.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.pritafen.japanesemeditationmusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.pritafen.japanesemeditationmusic.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.pritafen.japanesemeditationmusic.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // loadingFilename is set to empty here so startLoader can compare it without
                // meeting null.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pritafen.japanesemeditationmusic.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.pritafen.japanesemeditationmusic.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.pritafen.japanesemeditationmusic.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no result broadcast can change state while the service
        // shuts down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFilename lets the final saveIfChanged start even when a save of the
            // same name was still running; its SAVED broadcast is no longer received.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The final save must run before cacheMap is cleared, because startSaver takes the map
        // from the field.
        this.saveIfChanged();
        if (this.cacheMap != null) {
            // Detaching both listeners stops the map, which may still be in the static registry,
            // from calling back into this destroyed service.
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }
        this.cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the action string; every path returns START_NOT_STICKY, so the system does not
     * restart the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.pritafen.japanesemeditationmusic.AudioCache.action.START")) {
            return START_NOT_STICKY;
        } else if (action.equals("com.pritafen.japanesemeditationmusic.AudioCache.action.SAVE_CACHE")) {
            String currentName = intent.getStringExtra("com.pritafen.japanesemeditationmusic.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentName; if both are empty, startSaver
            // ignores the request.
            if ((currentName == null || currentName.length() == 0) && this.currentName != null && this.currentName.length() > 0) {
                currentName = this.currentName;
            }
            // ONLY_IF_CHANGED skips the save when nothing changed since the last save began.
            if (!intent.getBooleanExtra("com.pritafen.japanesemeditationmusic.extra.ONLY_IF_CHANGED", false) || this.hasUnsavedChanges()) {
                this.saveCache(currentName);
            }
        } else if (action.equals("com.pritafen.japanesemeditationmusic.AudioCache.action.LOAD_CACHE")) {
            String currentName = intent.getStringExtra("com.pritafen.japanesemeditationmusic.extra.FILENAME");
            if ((currentName == null || currentName.length() == 0) && this.currentName != null && this.currentName.length() > 0) {
                currentName = this.currentName;
            }
            this.startLoader(currentName);
        } else {
            if (action.equals("com.pritafen.japanesemeditationmusic.AudioCache.action.SET_ITEM")) {
                // 2 is the value of START_NOT_STICKY, the same result as the other actions, and
                // nothing else is done.
                return 2;
            }
            if (action.equals("com.pritafen.japanesemeditationmusic.AudioCache.action.DOWNLOAD")) {
                // OVERWRITE is passed as forceDownload, so a true value downloads again even when
                // the file is already in the cache.
                this.startDownload(
                        intent.getStringExtra("com.pritafen.japanesemeditationmusic.extra.FROM_URI"),
                        intent.getBooleanExtra("com.pritafen.japanesemeditationmusic.extra.OVERWRITE", false),
                        intent.getBooleanExtra("com.pritafen.japanesemeditationmusic.extra.AUTOPLAY", false),
                        (PendingIntent) intent.getParcelableExtra("com.pritafen.japanesemeditationmusic.extra.AUTOPLAY_INTENT")
                );
            } else if (action.equals("com.pritafen.japanesemeditationmusic.AudioCache.action.DELETE")) {
                this.deleteCachedFile(intent.getStringExtra("com.pritafen.japanesemeditationmusic.extra.FROM_URI"));
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

}
