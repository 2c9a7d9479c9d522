package com.pritafen.japanesemeditationmusic;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The items of one cache file, keyed by track uri. Thread-safe: the screens' sync tasks, the
 * service's receivers and the loader, saver and updater threads all use it. It holds at most
 * capacity items; adding one more drops the least recently used item and deletes its downloaded
 * file, which deleteListener is told of. Every change of an item's state goes to statusListener.
 * The cached files live in getDirectory() on external storage; the map itself is written with
 * write() to a file in app storage under the given name and read back with read().
 */
public class AudioCacheMap {

    public interface CacheMapListener {
        void onFileDeleted(String uri, String path, boolean deleted);
    }

    /** A download in progress is written to its path plus this suffix and renamed when complete. */
    static final String TEMP_SUFFIX = ".tmp";

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Keeps the loader, saver and updater threads from reading and writing a cache file at once. */
    private static final Object FILE_LOCK = new Object();

    public CacheMapListener deleteListener;
    public AdController.StatusListener statusListener;
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    public AudioCacheMap(int capacity, CacheMapListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Returns the item for the uri, adding it, and making room for it, when it is missing.
     */
    private CacheItem item(String uri) {
        CacheItem item = this.items.get(uri);
        if (item == null) {
            if (this.capacity > 0 && this.items.size() >= this.capacity) {
                Iterator<CacheItem> eldest = this.items.values().iterator();
                CacheItem evicted = eldest.next();
                eldest.remove();
                if (evicted.downloaded && evicted.fileName != null) {
                    File file = new File(this.resolve(evicted.fileName));
                    boolean deleted = !file.exists() || file.delete();
                    if (this.deleteListener != null) {
                        this.deleteListener.onFileDeleted(evicted.uri, file.getAbsolutePath(), deleted);
                    }
                }
            }
            item = new CacheItem(uri);
            this.items.put(uri, item);
        }
        return item;
    }

    private String resolve(String name) {
        return new File(name).isAbsolute() ? name : this.getDirectory() + "/" + name;
    }

    /**
     * Copies the other map's items over this map's items of the same uri.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<CacheItem> copied;
        synchronized (other) {
            copied = new ArrayList<CacheItem>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem source : copied) {
                CacheItem item = this.item(source.uri);
                item.fileName = source.fileName;
                item.downloaded = source.downloaded;
                this.setStatus(source.uri, source.state);
                item.progress = source.progress;
            }
        }
    }

    public synchronized boolean contains(String uri) {
        return this.items.containsKey(uri);
    }

    public synchronized void setStatus(String uri, CacheItem.CacheState state) {
        CacheItem item = this.item(uri);
        if (item.state != state) {
            item.state = state;
            if (this.statusListener != null) {
                this.statusListener.onStatusChanged(uri, state);
            }
        }
    }

    /** NONE for a uri that the map does not hold. */
    public synchronized CacheItem.CacheState getStatus(String uri) {
        CacheItem item = this.items.get(uri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        this.item(uri).downloaded = downloaded;
    }

    public synchronized boolean isDownloaded(String uri) {
        CacheItem item = this.items.get(uri);
        return item != null && item.downloaded;
    }

    public synchronized void setProgress(String uri, int progress) {
        this.item(uri).progress = progress;
    }

    public synchronized void setProgressAndStatus(String uri, int progress, CacheItem.CacheState state) {
        this.item(uri).progress = progress;
        this.setStatus(uri, state);
    }

    /**
     * For a uri the map holds: the absolute path of its file, or "" when it has none. Otherwise the
     * argument is taken as a stored file name: returned as it is when absolute, else resolved in
     * getDirectory().
     */
    public synchronized String getPath(String uri) {
        CacheItem item = this.items.get(uri);
        String name = item != null ? item.fileName : uri;
        if (name == null || name.length() == 0) {
            return "";
        }
        return this.resolve(name);
    }

    public synchronized void setPath(String uri, String path) {
        this.item(uri).fileName = path;
    }

    /**
     * A path in getDirectory() for the uri's file: a hash of the uri, which keeps uris apart, then
     * the uri's last path segment.
     */
    public String createPath(String uri) {
        String name = uri.replaceFirst("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return this.getDirectory() + "/" + Integer.toHexString(uri.hashCode()) + "_" + name;
    }

    public String getTempPath(String uri) {
        String path = this.getPath(uri);
        return path.length() > 0 ? path + TEMP_SUFFIX : "";
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.pritafen.japanesemeditationmusic/files/audio_cache").getAbsolutePath();
    }

    /**
     * CacheItem.empty() for a uri that the map does not hold.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = this.items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Reads the map written by write() from the app's files under fileName. A missing file throws
     * FileNotFoundException.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        synchronized (FILE_LOCK) {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
                AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                for (int count = in.readInt(); count > 0; count--) {
                    CacheItem item = map.item(in.readUTF());
                    String name = in.readUTF();
                    item.fileName = name.length() > 0 ? name : null;
                    item.downloaded = in.readBoolean();
                    item.state = CacheItem.CacheState.valueOf(in.readUTF());
                    item.progress = in.readInt();
                }
                return map;
            } catch (IllegalArgumentException e) {
                throw new IOException("Unknown state in " + fileName, e);
            }
        }
    }

    void write(Context context, String fileName) throws IOException {
        synchronized (FILE_LOCK) {
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
                synchronized (this) {
                    out.writeInt(this.items.size());
                    for (CacheItem item : this.items.values()) {
                        out.writeUTF(item.uri);
                        out.writeUTF(item.fileName != null ? item.fileName : "");
                        out.writeBoolean(item.downloaded);
                        out.writeUTF(item.state.name());
                        out.writeInt(item.progress);
                    }
                }
            }
        }
    }
}
