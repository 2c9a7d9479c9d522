package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the radio stations' SHOUTcast servers: one small HTTP server per station, on this
 * machine's loopback address. Each station answers
 * - /stream: an endless WAV stream of a sine tone (8 kHz, 8-bit mono, so 64 kbit/s), sent in real
 *   time;
 * - /7.html: the SHOUTcast v1 statistics line
 *   "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle",
 *   counted from the station's own /stream connections (unique = distinct client addresses among
 *   them);
 * - any other path: 404.
 * By hand: java stubs/RadioServer.java [port ...] (ports 18001 18002 18003 when none are given).
 */
public class RadioServer {
    private static final int SAMPLE_RATE = 8000;
    private static final int BITRATE = SAMPLE_RATE * 8 / 1000;
    private static final int CHUNKS_PER_SECOND = 10;

    private final ServerSocket socket;
    private final int maxListeners;
    private final String songTitle;
    /** One second of the tone, which loops without a seam. */
    private final byte[] tone = new byte[SAMPLE_RATE];
    /** Connected stream clients per address. */
    private final Map<InetAddress, Integer> listeners = new HashMap<>();
    private int currentListeners;
    private int peakListeners;

    /** Starts a station on the port (0: any free port) and serves it on daemon threads. */
    public RadioServer(int port, int maxListeners, String songTitle, int toneHz) throws IOException {
        this.maxListeners = maxListeners;
        this.songTitle = songTitle;
        for (int i = 0; i < tone.length; i++) {
            tone[i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * toneHz * i / SAMPLE_RATE));
        }
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        startDaemon(this::acceptClients);
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public void close() throws IOException {
        socket.close();
    }

    private static void startDaemon(Runnable work) {
        Thread thread = new Thread(work);
        thread.setDaemon(true);
        thread.start();
    }

    private void acceptClients() {
        try {
            while (true) {
                Socket client = socket.accept();
                startDaemon(() -> serve(client));
            }
        } catch (IOException e) {
            // The station was closed.
        }
    }

    private void serve(Socket client) {
        try (Socket connection = client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(),
                    StandardCharsets.ISO_8859_1));
            String request = in.readLine();
            String header = request;
            while (header != null && !header.isEmpty()) {
                header = in.readLine();
            }
            String[] words = request == null ? new String[0] : request.split(" ");
            String path = words.length > 1 ? words[1] : "";
            OutputStream out = connection.getOutputStream();
            if (path.equals("/stream")) {
                stream(connection.getInetAddress(), out);
            } else if (path.equals("/7.html")) {
                answer(out, "200 OK", "text/html", statistics());
            } else {
                answer(out, "404 Not Found", "text/plain", "Not found");
            }
        } catch (IOException e) {
            // The client went away.
        }
    }

    private static void answer(OutputStream out, String status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "; charset=UTF-8\r\nContent-Length: "
                + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(bytes);
        out.flush();
    }

    private synchronized String statistics() {
        return "<html><body>" + currentListeners + ",1," + peakListeners + "," + maxListeners + ","
                + listeners.size() + "," + BITRATE + "," + songTitle + "</body></html>";
    }

    /** Sends the tone until the client disconnects, counting the client as a listener meanwhile. */
    private void stream(InetAddress address, OutputStream out) throws IOException {
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            listeners.merge(address, 1, Integer::sum);
        }
        try {
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/wav\r\nicy-br: " + BITRATE + "\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            out.write(wavHeader());
            int chunk = tone.length / CHUNKS_PER_SECOND;
            for (int offset = 0; ; offset = (offset + chunk) % tone.length) {
                out.write(tone, offset, chunk);
                out.flush();
                Thread.sleep(1000 / CHUNKS_PER_SECOND);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (this) {
                currentListeners--;
                listeners.computeIfPresent(address, (key, count) -> count == 1 ? null : count - 1);
            }
        }
    }

    /** A WAV header for 8-bit mono PCM whose lengths are left at their maximum: the stream has no end. */
    private static byte[] wavHeader() {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(-1)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE)
                .putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(-1);
        return header.array();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        String[] ports = args.length > 0 ? args : new String[] {"18001", "18002", "18003"};
        for (int i = 0; i < ports.length; i++) {
            int toneHz = 440 + 110 * i;
            RadioServer station = new RadioServer(Integer.parseInt(ports[i]), 32, "Tone " + toneHz + " Hz", toneHz);
            System.out.println("Station at http://localhost:" + station.getPort() + "/stream");
        }
        Thread.currentThread().join();
    }
}
