/*
 * Each test runs against a local HttpServer with three paths: a 100,000-byte audio file, an HTML
 * page, and a 20-second trickle of audio used for cancelling mid-download. The service under test
 * is created in setUp and reached through its binder, so tests call its methods directly as well
 * as sending it intents. deliver keeps one ServiceController per service class in services and
 * creates it on first use. runUntil alternates between draining the services the code started,
 * idling the main looper and sleeping, until a condition holds or ten seconds pass. A recorder
 * keeps every cache broadcast in arrival order, and received and receivedStatus search that list.
 */
package com.pritafen.japanesemeditationmusic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * Drives AudioCacheService through its own intents and binder against files that a plain HTTP
 * server on 127.0.0.1 serves. Each service intent that the code starts is handed to its service,
 * one instance per class, as the platform would.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String EXTRA = "com.pritafen.japanesemeditationmusic.extra.";
    private static final String CACHE = "com.pritafen.japanesemeditationmusic.AudioCache.";
    /**
     * The array is filled in setUp with a repeating pattern, so a cached copy can be compared byte
     * for byte.
     */
    private static final byte[] AUDIO = new byte[100000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds one controller per service class: deliver reuses it, and tearDown destroys each
     * controller in the order it was created.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;
    private String base;
    /**
     * Incremented before each delivery, so start ids begin at 1 and never repeat within a test.
     */
    private int startId;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < AUDIO.length; i++) {
            // The cast wraps: i = 255 gives -1 and i = 256 gives 0.
            AUDIO[i] = (byte) i;
        }
        // External storage is reported as mounted for the whole test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, which base reads back after start.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/track.mp3", exchange -> answer(exchange, "audio/mpeg", AUDIO));
        server.createContext("/page.html", exchange -> answer(exchange, "text/html; charset=utf-8", "<html></html>".getBytes()));
        // Trickles audio bytes for up to 20 s, so a download of it runs until it is cancelled.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of 0 makes the server send the body chunked, with no total length for the
            // client to wait for.
            exchange.sendResponseHeaders(200, 0);
            long end = System.currentTimeMillis() + 20000;
            try (OutputStream out = exchange.getResponseBody()) {
                while (System.currentTimeMillis() < end) {
                    // Sends 1000 bytes every 20 ms, about 50,000 bytes per second, until the
                    // deadline or until a write fails because the client closed the connection.
                    out.write(AUDIO, 0, 1000);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        // A thread pool lets the slow handler run without blocking other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"SAVED", "LOADED", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "STATUS_CHANGE", "ERROR"}) {
            filter.addAction(CACHE + "broadcast." + action);
        }
        // Intents without categories still match this filter; the category only adds broadcasts
        // that carry DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        cache = bindNewCacheService();
    }

    @After
    public void tearDown() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // stop(0) closes the server without waiting for open exchanges, such as a trickle that is
        // still running.
        server.stop(0);
    }

    private static void answer(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @SuppressWarnings("unchecked")
    private AudioCacheService bindNewCacheService() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.put(AudioCacheService.class, controller);
        // The binder holds the service only weakly; the controller kept in services holds the
        // instance, so get() here returns the live service.
        return ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).serviceReference.get();
    }

    /** Hands the intent to its service's onStartCommand, creating the service on its first start. */
    private void deliver(Intent intent) throws ClassNotFoundException {
        // This works only for explicit intents whose component names a Service subclass.
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type, intent).create();
            services.put(type, controller);
        }
        // Every delivery uses flags 0 and a fresh start id.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    private void sendToCache(String action, String uri) throws ClassNotFoundException {
        deliver(new Intent(CACHE + "action." + action, null, app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", uri));
    }

    /** Runs the main looper and relays the services that the code starts until done holds. */
    private void runUntil(BooleanSupplier done) throws Exception {
        // A condition that does not hold within ten seconds fails the test with the message timed
        // out.
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Intent started;
            // Robolectric queues the intents the code passed to startService; each one is handed
            // to its service here.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                deliver(started);
            }
            // Idling runs what has been posted to the main looper, including local broadcast
            // delivery.
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep gives the server and download threads time to progress between
            // checks.
            Thread.sleep(5);
        }
    }

    /**
     * Returns the first recorded broadcast with this action, or null.
     */
    private Intent received(String action) {
        for (Intent intent : broadcasts) {
            if ((CACHE + "broadcast." + action).equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * A STATUS_CHANGE counts only if its FILE extra is the uri and its STATUS extra is the state's
     * name.
     */
    private boolean receivedStatus(String uri, CacheItem.CacheState state) {
        for (Intent intent : broadcasts) {
            if ((CACHE + "broadcast.STATUS_CHANGE").equals(intent.getAction())
                    && uri.equals(intent.getStringExtra(EXTRA + "FILE"))
                    && state.name().equals(intent.getStringExtra(EXTRA + "STATUS"))) {
                return true;
            }
        }
        return false;
    }

    /** Downloads the track through a DOWNLOAD intent and returns its cached path. */
    private String downloadTrack(String uri) throws Exception {
        sendToCache("DOWNLOAD", uri);
        runUntil(() -> received("DOWNLOADED") != null);
        return received("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
    }

    @Test
    public void downloadFetchesTheFileIntoTheCacheAndASecondDownloadFindsItThere() throws Exception {
        String uri = base + "/track.mp3";
        String path = downloadTrack(uri);

        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals(path, cache.getCachedFilePath(uri));
        assertTrue(cache.isDownloaded(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(uri).state);

        // A second DOWNLOAD of the same uri answers ALREADY_IN_CACHE with the same path.
        sendToCache("DOWNLOAD", uri);
        runUntil(() -> received("ALREADY_IN_CACHE") != null);
        assertEquals(path, received("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue("the service leaves the foreground", shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelDuringADownloadBroadcastsTheCancelledStateAndLeavesNoFile() throws Exception {
        String uri = base + "/slow.mp3";
        sendToCache("DOWNLOAD", uri);
        // Waiting until the temp file holds bytes makes the cancel arrive in the middle of the
        // transfer.
        runUntil(() -> received("DOWNLOADING") != null && new File(cache.getTempPath(uri)).length() > 0);

        // The download is cancelled through the bound instance, not through an intent.
        cache.cancelDownload(uri);
        runUntil(() -> receivedStatus(uri, CacheItem.CacheState.CANCELLED));

        assertFalse(cache.isDownloaded(uri));
        // Neither the final path nor the temp path may remain after the cancel.
        assertFalse(new File(cache.getCachedFilePath(uri)).exists());
        assertFalse(new File(cache.getTempPath(uri)).exists());
    }

    @Test
    public void aDownloadFailingAfterTheCacheFileChangedLeavesTheForeground() throws Exception {
        // The current file changes after the DOWNLOAD is delivered and before its error arrives.
        cache.setCurrentFile("first_cache.dat");
        sendToCache("DOWNLOAD", base + "/page.html");
        cache.setCurrentFile("second_cache.dat");
        runUntil(() -> received("ERROR") != null);

        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileAndBroadcastsDeleted() throws Exception {
        String uri = base + "/track.mp3";
        String path = downloadTrack(uri);

        sendToCache("DELETE", uri);
        runUntil(() -> received("DELETED") != null);

        assertEquals(path, received("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isDownloaded(uri));
    }

    @Test
    public void anHtmlAnswerEndsInError() throws Exception {
        String uri = base + "/page.html";
        sendToCache("DOWNLOAD", uri);
        runUntil(() -> received("ERROR") != null);

        // The ERROR broadcast's FILE extra carries the rejected content type.
        assertTrue(received("ERROR").getStringExtra(EXTRA + "FILE").contains("text/html"));
        assertTrue(receivedStatus(uri, CacheItem.CacheState.ERROR));
        assertFalse(cache.isDownloaded(uri));
        assertFalse(new File(cache.getCachedFilePath(uri)).exists());
    }

    @Test
    public void aFullCacheDropsTheLeastRecentlyUsedItemAndDeletesItsFile() throws Exception {
        String uri = base + "/track.mp3";
        String path = downloadTrack(uri);

        // defaultCacheSize queued entries on top of the one downloaded track exceed the size by
        // one, so the least recently used entry, the track, is dropped.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
            cache.setItemStatus(base + "/queued" + i + ".mp3", CacheItem.CacheState.QUEUED);
        }
        runUntil(() -> received("DELETED") != null);

        // DELETED names the evicted uri in its FROM_URI extra.
        assertEquals(uri, received("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(new File(path).exists());
        assertFalse(cache.containsItem(uri));
    }

    @Test
    public void theSavedMapIsReadBackByANewServiceInstance() throws Exception {
        String uri = base + "/track.mp3";
        cache.setCurrentFile("test_cache.dat");
        String path = downloadTrack(uri);
        // The download makes the service write its map, which it reports as SAVED with the file
        // name.
        runUntil(() -> received("SAVED") != null);
        assertEquals("test_cache.dat", received("SAVED").getStringExtra(EXTRA + "FILENAME"));

        // Removing the controller lets bindNewCacheService create a new instance, and the null
        // entry clears the in-memory map, so the new instance must read the file.
        services.remove(AudioCacheService.class).destroy();
        AudioCacheService.putCacheMap("test_cache.dat", null);
        broadcasts.clear();
        AudioCacheService restarted = bindNewCacheService();
        restarted.setCurrentFile("test_cache.dat");
        runUntil(() -> received("LOADED") != null);

        // After LOADED the map is back in memory under the same name.
        assertNotNull(AudioCacheService.getCacheMap("test_cache.dat"));
        assertTrue(restarted.isDownloaded(uri));
        assertEquals(path, restarted.getCachedFilePath(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, restarted.getCacheItem(uri).state);
    }

    @Test
    public void aDownloadThatEndsAfterTheCacheFileChangedIsRecordedInItsOwnFile() throws Exception {
        String uri = base + "/track.mp3";
        cache.setCurrentFile("first_cache.dat");
        sendToCache("DOWNLOAD", uri);
        // The current file changes while the download is still running.
        cache.setCurrentFile("second_cache.dat");
        runUntil(() -> received("DOWNLOADED") != null);

        String path = received("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        // Read from disk: the finished download is recorded in the file that was current when it
        // started, and the current map does not contain it.
        AudioCacheMap first = AudioCacheMap.read(app, "first_cache.dat");
        assertTrue(first.isDownloaded(uri));
        assertEquals(path, first.getPath(uri));
        assertFalse(cache.containsItem(uri));
    }
}
