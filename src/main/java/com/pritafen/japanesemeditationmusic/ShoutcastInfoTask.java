package com.pritafen.japanesemeditationmusic;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Looks up a live stream's statistics: executed with the stream's URL, it fetches /7.html from
 * the same scheme, host and port and parses it into TrackMetadata. The listener is called on the
 * main thread, in onPostExecute. On failure it gets onError(url, code) with the executed URL,
 * then onMetadata(TrackMetadata.empty()). Codes -1 (the page is not the seven statistics fields)
 * and -3 (a malformed URL or an error status) mean that the URL will never answer; -2 (no
 * connection, or a timeout) that it may answer later.
 */
public class ShoutcastInfoTask extends AudioInfoTask<String, TrackMetadata> {
    private static final int TIMEOUT_MILLIS = 10000;
    /** 7.html is one short line; more than this is not a statistics page. */
    private static final int MAX_PAGE_BYTES = 8192;

    public interface Listener {
        void onMetadata(TrackMetadata metadata);

        void onError(String url, int code);
    }

    private final Listener listener;
    private String url;
    private int errorCode;

    public ShoutcastInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            URL statistics = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) statistics.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast servers give 7.html to browsers only; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = -3;
                return null;
            }
            TrackMetadata metadata = TrackMetadata.parse(readPage(connection.getInputStream()));
            if (metadata == null) {
                errorCode = -1;
            }
            return metadata;
        } catch (MalformedURLException e) {
            errorCode = -3;
        } catch (IOException e) {
            errorCode = -2;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    private static String readPage(InputStream in) throws IOException {
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count;
        while (page.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) > 0) {
            page.write(buffer, 0, count);
        }
        return page.toString("UTF-8");
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (metadata == null) {
            listener.onError(url, errorCode);
            metadata = TrackMetadata.empty();
        }
        listener.onMetadata(metadata);
    }
}
