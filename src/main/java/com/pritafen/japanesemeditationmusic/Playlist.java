package com.pritafen.japanesemeditationmusic;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks, with the current track, the play order and the repeat mode. A screen
 * and AudioService share one instance while the service plays it.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpansionMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    private static Random random;

    /** The owning screen's class name. */
    public String id;
    /** The playlist's path, e.g. "Radio248765/radio_playlist_2". */
    public String name;
    /** The assets folder of the playlist's bundled files: the same path as its name. */
    public String folder;
    public String description;
    public String author;
    public String imageUrl;
    public String category;
    public volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public volatile RepeatMode repeatMode = RepeatMode.OFF;
    public volatile AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items;
    private volatile int currentIndex = -1;
    /** The shuffled play order, a permutation of the indices; made when first needed. */
    private List<Integer> order;

    private Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /** Makes the random source that shuffling uses. */
    public static synchronized void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * Whether the screen's tracks are expanded and kept as a playlist file by its manager: true
     * when there is at least one track and every track type names a source.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        if (files.length == 0 || types.length != files.length) {
            return false;
        }
        for (String type : types) {
            if (AudioItem.Source.fromType(type) == null) {
                return false;
            }
        }
        return true;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Whether this is the very same instance. */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    /** Whether the other playlist is this screen's playlist, perhaps loaded or expanded again. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** Makes a new random play order. */
    public synchronized void shuffle() {
        ensureInitialized();
        order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order, random);
    }

    /**
     * Moves to the next track in play order (shuffled in SHUFFLE mode). Past the last one it
     * wraps around only when repeating all tracks. Returns whether the current track changed.
     */
    public synchronized boolean advance(AdvanceReason reason) {
        return step(1);
    }

    /** Moves to the previous track in play order, wrapping only when repeating all tracks. */
    public synchronized boolean previous() {
        return step(-1);
    }

    private boolean step(int direction) {
        int size = items.size();
        if (size == 0) {
            return false;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE && order == null) {
            shuffle();
        }
        int position = shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(currentIndex) : currentIndex;
        int next = position < 0 ? 0 : position + direction;
        if (next < 0 || next >= size) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            next = (next + size) % size;
        }
        int index = shuffleMode == ShuffleMode.SHUFFLE ? order.get(next) : next;
        boolean changed = index != currentIndex;
        currentIndex = index;
        return changed;
    }

    /**
     * Saves a playlist to, and loads it from, a JSON file in the app's private storage. The
     * timestamp is the time the file was written. Setting state to CANCELLED stops a load.
     */
    public static class PlaylistLoader {

        public enum LoadState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile LoadState state = LoadState.PENDING;
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. Throws FileNotFoundException when there is none and IOException when it
         * can't be read; returns early, with nothing loaded, once cancelled.
         */
        public void load(Context context, String fileName) throws IOException {
            if (state != LoadState.PENDING) {
                return;
            }
            state = LoadState.RUNNING;
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream in = context.openFileInput(fileName)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        bytes.write(buffer, 0, n);
                    }
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < array.length(); i++) {
                    if (state == LoadState.CANCELLED) {
                        return;
                    }
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                            o.optString("description", null), AudioItem.Source.fromType(o.optString("source")));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    items.add(item);
                }
                Playlist loaded = new Playlist(items);
                loaded.id = json.optString("id", null);
                loaded.name = json.optString("name", null);
                loaded.folder = json.optString("folder", "");
                loaded.description = json.optString("description", null);
                loaded.author = json.optString("author", null);
                loaded.imageUrl = json.optString("imageUrl", null);
                loaded.category = json.optString("category", null);
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                if (state != LoadState.CANCELLED) {
                    state = LoadState.FINISHED;
                }
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException("Unreadable playlist file " + fileName, e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String fileName) throws IOException {
            state = LoadState.RUNNING;
            try {
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description)
                            .put("source", item.source == null ? null : item.source.type)
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("name", playlist.name).put("folder", playlist.folder)
                        .put("description", playlist.description).put("author", playlist.author)
                        .put("imageUrl", playlist.imageUrl).put("category", playlist.category)
                        .put("items", array);
                try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                state = LoadState.FINISHED;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException("Unwritable playlist " + fileName, e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }
    }

    /**
     * Builds a playlist with one item for each index of the four track arrays: files, titles,
     * descriptions and track types. cancel() stops an expansion that runs on another thread.
     */
    public static class PlaylistExpander {
        public String id;
        public String name;
        public String description;
        public String author;
        public String imageUrl;
        public String category;
        public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile boolean cancelled;
        private volatile boolean running;
        private volatile boolean pending = true;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId,
                                              int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            pending = false;
            running = true;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Source.fromType(types[i])));
                }
            } finally {
                running = false;
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
            playlist.id = id;
            playlist.name = name;
            playlist.folder = name == null ? "" : name;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.category = category;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            return pending;
        }
    }
}
