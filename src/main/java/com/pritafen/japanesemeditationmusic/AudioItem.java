package com.pritafen.japanesemeditationmusic;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. Its source says where the audio comes from; the word for each source
 * is the one the screens' R.array.*_track_types arrays use.
 */
public class AudioItem implements Parcelable {

    public enum Source {
        /** A file bundled under the app's assets, in the playlist's folder. */
        ASSET("asset"),
        /** A live stream: never cached, never a ringtone. */
        LIVE_STREAM("stream"),
        /** A file on a server, which the download cache can keep. */
        REMOTE_FILE("remote");

        final String type;

        Source(String type) {
            this.type = type;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** The source named by a track-type word, or null for a word that names none. */
        static Source fromType(String type) {
            for (Source source : values()) {
                if (source.type.equalsIgnoreCase(type == null ? "" : type.trim())) {
                    return source;
                }
            }
            return null;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

    public String title;
    public String description;
    public String uri;
    public String artist;
    public String album;
    public String year;
    public Source source;

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /** An item that is the same as no other, for "nothing of this list is playing". */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** An asset's path in the assets: its uri, in the playlist's folder when there is one. */
    String assetPath(String folder) {
        return TextUtils.isEmpty(folder) ? uri : folder + "/" + uri;
    }

    /** Whether the audio is a file on a server, which the download cache can hold. */
    public boolean isDownloadable() {
        return source == Source.REMOTE_FILE;
    }

    /** Whether the uri is an address worth showing with the title, as in shared text. */
    public boolean isRemote() {
        return source != Source.ASSET;
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && this != EMPTY && other != EMPTY && source == other.source
                && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title)
                && TextUtils.equals(description, other.description);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(source == null ? null : source.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            String source = in.readString();
            AudioItem item = new AudioItem(uri, title, description, source == null ? null : Source.valueOf(source));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
