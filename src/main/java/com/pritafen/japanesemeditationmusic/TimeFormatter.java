package com.pritafen.japanesemeditationmusic;

import java.util.Locale;

/** Formats playback times. */
public class TimeFormatter {

    /** A time in milliseconds as minutes and seconds, m:ss. */
    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
