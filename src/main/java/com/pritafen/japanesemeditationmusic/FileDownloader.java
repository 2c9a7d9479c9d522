/*
 * Downloads are handled on the IntentService worker thread, one queued intent at a time, while
 * onStartCommand runs on the main thread as each intent arrives. The two share the cancels map:
 * onStartCommand records a cancel at once, and onHandleIntent checks it before connecting and
 * again after every buffer read. A cancel intent is still queued like any request, and when its
 * turn comes it clears its uri's entry. Every outcome is reported through broadcast(), which
 * copies the request's extras so receivers can tell the downloads apart.
 */
package com.pritafen.japanesemeditationmusic;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports each step as a local
 * FileDownloader broadcast that echoes the request's extras (FROM_URI, AUDIO_CACHE_FILENAME,
 * AUTOPLAY, ...). The file is written to TO_PATH plus AudioCacheMap.TEMP_SUFFIX and renamed when
 * complete. A response whose MIME type is listed in UNACCEPTABLE_MIME_TYPES ends in ERROR.
 * The CANCEL action is taken in onStartCommand, so it reaches a download that is running or still
 * queued: a download of that uri requested no later than the cancel's TIMESTAMP is stopped.
 */
public class FileDownloader extends IntentService {

    /**
     * Every extra key, read or written, is this prefix plus a name. Each result's action is
     * BROADCAST plus a step name, e.g. "DOWNLOADING" or "PROGRESS".
     */
    private static final String EXTRA = "com.pritafen.japanesemeditationmusic.extra.";
    private static final String BROADCAST = "com.pritafen.japanesemeditationmusic.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.pritafen.japanesemeditationmusic.FileDownloader.action.CANCEL";

    /** Uri to the TIMESTAMP of the latest cancel asked for it. */
    private final Map<String, Long> cancels = new ConcurrentHashMap<String, Long>();

    /**
     * IntentService uses this name for its worker thread.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recording the cancel here, rather than in onHandleIntent, lets it reach a download that
        // is already running; otherwise it would wait in the queue behind that download.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (uri != null) {
                // Without a TIMESTAMP the cancel takes the current time. A later cancel for the
                // same uri overwrites the earlier time.
                this.cancels.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // The cancel intent is queued too, so onHandleIntent later removes its entry.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Every download that this cancel could stop has been handled by now.
            if (uri != null) {
                this.cancels.remove(uri);
            }
            return;
        }
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        // A request without TIMESTAMP gets 0, so any recorded cancel for its uri stops it.
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        if (uri == null || toPath == null) {
            this.broadcast("ERROR", intent, "No uri or path to download");
            return;
        }
        if (this.isCancelled(uri, timestamp)) {
            this.broadcast("CANCELLED", intent, null);
            return;
        }
        this.broadcast("DOWNLOADING", intent, null);
        File temp = new File(toPath + AudioCacheMap.TEMP_SUFFIX);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 2xx, e.g. 404, becomes an IOException, which the catch below
            // reports as ERROR.
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " for " + uri);
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null) {
                // Parameters and case are dropped before matching, e.g. "Audio/MPEG; charset=x"
                // becomes "audio/mpeg". The check only runs when both the type and the list are
                // present.
                type = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (refused.contains(type)) {
                    throw new IOException("Unacceptable MIME type " + type + " for " + uri);
                }
            }
            // getContentLength returns -1 when the length is unknown; TOTAL_BYTES then reports the
            // bytes done so far.
            long total = connection.getContentLength();
            temp.getParentFile().mkdirs();
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[16384];
                long done = 0;
                long lastProgress = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // The check comes after the read and before the write, so a cancel takes
                    // effect within one 16384-byte buffer, and that buffer is never written.
                    if (this.isCancelled(uri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // lastProgress starts at 0, so the first chunk always reports progress. After
                    // that, reports come at most once every 250 ms.
                    if (now - lastProgress >= 250) {
                        lastProgress = now;
                        Intent progress = this.result("PROGRESS", intent);
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total > 0 ? total : done);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            }
            if (cancelled) {
                // Only the partial temp file is removed; any earlier file at toPath is left as it
                // was.
                temp.delete();
                this.broadcast("CANCELLED", intent, null);
                return;
            }
            File file = new File(toPath);
            // The old copy is deleted first so the rename can take its place.
            file.delete();
            if (!temp.renameTo(file)) {
                throw new IOException("Unable to write " + toPath);
            }
            this.broadcast("DOWNLOADED", intent, null);
        } catch (IOException | RuntimeException e) {
            // This also covers non-HTTP uris: the cast throws ClassCastException, a
            // RuntimeException, whose toString is used because it has no message.
            temp.delete();
            this.broadcast("ERROR", intent, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = this.cancels.get(uri);
        // Uses >=, so a cancel and a request with equal timestamps end as cancelled. A request
        // made after the cancel, e.g. 1001 against 1000, proceeds.
        return cancelTime != null && cancelTime >= timestamp;
    }

    private Intent result(String name, Intent request) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies all of the request's extras, such as FROM_URI and AUTOPLAY, into the result.
        intent.putExtras(request);
        return intent;
    }

    private void broadcast(String name, Intent request, String errorMessage) {
        Intent intent = this.result(name, request);
        if (errorMessage != null) {
            intent.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
