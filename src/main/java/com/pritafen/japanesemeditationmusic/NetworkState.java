package com.pritafen.japanesemeditationmusic;

import android.os.Environment;

/**
 * Whether the download cache can be used. The cache lives on external storage, so each answer is
 * read from its state: cached files can be read while it is mounted (even read-only), and
 * downloads, queued downloads and deletions need it mounted writable.
 */
public class NetworkState {

    public static boolean isCacheEnabled() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public static boolean isAutoDownloadEnabled() {
        return isAvailable();
    }

    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
