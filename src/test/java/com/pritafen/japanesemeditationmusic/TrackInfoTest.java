/*
 * Tests the three track-info lookups: ShoutcastInfoTask against a RadioServer station and two
 * local HTTP servers, and AssetInfoTask and RemoteInfoLoader against tags registered on
 * ShadowMediaMetadataRetriever. Every callback from every lookup is appended to the one calls
 * list, so assertions check both values and order. finish() is needed before asserting: it waits
 * for the background result and then runs what is queued on the main looper.
 */
package com.pritafen.japanesemeditationmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import stubs.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /** What the lookups called back, in order: TrackMetadata, "url code" for onError, TrackInfo. */
    private final List<Object> calls = new ArrayList<>();

    private final ShoutcastInfoTask.Listener listener = new ShoutcastInfoTask.Listener() {
        @Override
        public void onMetadata(TrackMetadata metadata) {
            calls.add(metadata);
        }

        @Override
        public void onError(String url, int code) {
            calls.add(url + " " + code);
        }
    };

    /**
     * Records each tag lookup's result in the same list, null included, which is how the no-tags
     * case becomes visible.
     */
    private final InfoCallback callback = calls::add;

    /** Runs the lookup to its end, callbacks included. */
    @SafeVarargs
    private static <P> void finish(AudioInfoTask<P, ?> task, P... params) throws Exception {
        // get() throws TimeoutException if a lookup hangs past 20 s, failing the test instead of
        // blocking it.
        task.execute(params).get(20, TimeUnit.SECONDS);
        // Callbacks run on the main looper, which Robolectric pauses; without idling here calls
        // could still be empty.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens a /stream connection and waits for its first byte. By then the station's serve thread
     * has already counted this client, because stream() increments the counters before writing
     * headers.
     */
    private static Socket listen(RadioServer station) throws Exception {
        Socket client = new Socket(InetAddress.getLoopbackAddress(), station.getPort());
        client.getOutputStream().write("GET /stream HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        client.getInputStream().read();
        return client;
    }

    @Test
    public void liveLookupReturnsTheStationsCountsWhileOneClientListens() throws Exception {
        // Port 0 picks any free port. 32 becomes maxListeners and the title is served as
        // songtitle.
        RadioServer station = new RadioServer(0, 32, "Tone, 440 Hz", 440);
        String url = "http://localhost:" + station.getPort() + "/stream";
        TrackMetadata metadata;
        try (Socket client = listen(station)) {
            // A second client comes and goes, so the peak is 2.
            listen(station).close();
            long deadline = System.currentTimeMillis() + 10000;
            do {
                // Clearing each round keeps get(0) this round's metadata and lets the size check
                // count one callback.
                calls.clear();
                finish(new ShoutcastInfoTask(listener), url);
                metadata = (TrackMetadata) calls.get(0);
            } while (metadata.currentListeners != 1 && System.currentTimeMillis() < deadline);
        } finally {
            station.close();
        }
        assertEquals(1, calls.size());
        assertEquals(1, metadata.online);
        assertEquals(1, metadata.currentListeners);
        assertEquals(1, metadata.uniqueListeners);
        assertEquals(2, metadata.peakListeners);
        assertEquals(32, metadata.maxListeners);
        // The station's bitrate is 8000 samples/s × 8 bits / 1000 = 64.
        assertEquals(64, metadata.bitrate);
        assertEquals("Tone, 440 Hz", metadata.getSongTitle());
    }

    @Test
    public void statisticsPageThatWillNeverAnswerGivesTheErrorThenEmptyMetadata() throws Exception {
        // notFound has no contexts, so every request to it, /7.html included, gets a 404.
        // notStatistics answers /7.html with a page lacking the comma-separated statistics line.
        HttpServer notFound = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        HttpServer notStatistics = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        notStatistics.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>Server full</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        notFound.start();
        notStatistics.start();
        String notFoundUrl = "http://localhost:" + notFound.getAddress().getPort() + "/stream";
        String notStatisticsUrl = "http://localhost:" + notStatistics.getAddress().getPort() + "/stream";
        try {
            finish(new ShoutcastInfoTask(listener), notFoundUrl);
            finish(new ShoutcastInfoTask(listener), notStatisticsUrl);
        } finally {
            notFound.stop(0);
            notStatistics.stop(0);
        }
        // Each failing lookup gives onError with the stream URL and a code, then onMetadata with
        // TrackMetadata.empty(). The 404 page yields -3 and the non-statistics page -1.
        assertEquals(Arrays.asList(notFoundUrl + " -3", TrackMetadata.empty(),
                notStatisticsUrl + " -1", TrackMetadata.empty()), calls);
    }

    /** An AssetFileDescriptor as AssetManager.openFd gives one: a file descriptor, an offset and a length. */
    private static AssetFileDescriptor openAsset(File file) throws Exception {
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY),
                0, file.length());
    }

    @Test
    public void tagLookupsReturnTheRetrieversTagsOrNullWithoutTags() throws Exception {
        File file = File.createTempFile("track", ".wav");
        file.deleteOnExit();
        // The bytes only give the descriptor a length; the shadow retriever answers from
        // registered tags, not file contents.
        Files.write(file.toPath(), new byte[64]);
        AssetFileDescriptor tagged = openAsset(file);
        // Keyed by the same descriptor, offset and length as the tagged AssetFileDescriptor, so a
        // retriever given those finds the tags.
        DataSource asset = DataSource.toDataSource(tagged.getFileDescriptor(), tagged.getStartOffset(),
                tagged.getLength());
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Bell");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Monk");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Temple");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // The shadow retriever keys these tags on this exact URL string.
        String remote = "http://localhost:18001/rain.mp3";
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Rain");

        finish(new AssetInfoTask(callback), tagged);
        // A fresh descriptor for the same file has no registered tags, so this lookup delivers
        // null, checked as the second call.
        finish(new AssetInfoTask(callback), openAsset(file));
        finish(new RemoteInfoLoader(callback), remote);

        assertEquals(3, calls.size());
        TrackInfo info = (TrackInfo) calls.get(0);
        assertEquals(Arrays.asList("Bell", "Monk", "Temple", "1999"),
                Arrays.asList(info.title, info.artist, info.album, info.year));
        assertNull(calls.get(1));
        assertEquals("Rain", ((TrackInfo) calls.get(2)).artist);
    }
}
