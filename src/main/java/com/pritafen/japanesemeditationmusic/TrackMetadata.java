package com.pritafen.japanesemeditationmusic;

/**
 * A live stream's statistics as its SHOUTcast server reports them in /7.html. The one instance
 * that empty() returns stands for "no statistics": the screens compare with it by reference.
 */
public class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    /** Nonzero while the server has a source, that is, while the stream is on the air. */
    final int online;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    /** In kbit/s. */
    final int bitrate;
    private final String songTitle;

    private TrackMetadata(int online, int currentListeners, int uniqueListeners, int peakListeners,
                          int maxListeners, int bitrate, String songTitle) {
        this.online = online;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static TrackMetadata empty() {
        return EMPTY;
    }

    /** The title the stream is playing now; "" when there is none. */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads a 7.html page: its text without the HTML tags is
     * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle",
     * where only the title may hold commas. Returns null when the page is not those seven fields.
     */
    static TrackMetadata parse(String html) {
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] counts = new int[6];
        try {
            for (int i = 0; i < counts.length; i++) {
                counts[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new TrackMetadata(counts[1], counts[0], counts[4], counts[2], counts[3], counts[5],
                fields[6].trim());
    }
}
