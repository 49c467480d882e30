/*
 * A Parcelable track description whose type is read from playlist codes; identity between items
 * rests on the uri alone.
 */
package com.GalbeNia.ViralSong.Free2018;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: an asset name (relative to the playlist's audio folder) or a URL.
 */
public class AudioItem implements Parcelable {
    /**
     * The track type codes of the track_types arrays, in lower case: "file" (an asset or a remote
     * audio file), "stream" (a live stream) and "playlist" (a remote M3U list that the playlist
     * manager expands into its tracks).
     */
    public enum Type {
        FILE, STREAM, PLAYLIST;

        static Type of(String code) {
            // Null or empty means FILE; otherwise the trimmed code is upper-cased, so " Stream "
            // gives STREAM, and an unknown code throws IllegalArgumentException.
            return code == null || code.length() == 0 ? FILE : valueOf(code.trim().toUpperCase(Locale.US));
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * Its uri is null, so isSame is false even against itself; only same(EMPTY, EMPTY) is true, by
     * reference.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.FILE);

    public String uri;
    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A sentinel that is the same as no real item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isSame(AudioItem other) {
        // Two items with null uris are never the same.
        return other != null && uri != null && uri.equals(other.uri);
    }

    public static boolean same(AudioItem a, AudioItem b) {
        // Reference equality comes first, so two nulls count as the same.
        return a == b || a != null && a.isSame(b);
    }

    /** True for a remote (http or https) track, which can be downloaded. */
    public boolean isCacheable() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** True when the uri names an asset of the app (no scheme, no absolute path). */
    public boolean isAsset() {
        return uri != null && uri.length() > 0 && !uri.contains(":") && !uri.startsWith("/");
    }

    /** A public URL is worth appending to a share text. */
    public boolean hasShareableUri() {
        return isCacheable();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // All seven fields go in one string array whose order createFromParcel relies on; type
        // must not be null, as name() is called on it.
        out.writeStringArray(new String[] { uri, title, artist, album, year, description, type.name() });
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String[] s = in.createStringArray();
            // Indices follow writeToParcel: 5 is the description and 6 the type name.
            AudioItem item = new AudioItem(s[0], s[1], s[5], Type.valueOf(s[6]));
            item.artist = s[2];
            item.album = s[3];
            item.year = s[4];
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
