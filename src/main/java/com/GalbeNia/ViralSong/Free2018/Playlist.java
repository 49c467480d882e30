/*
 * Keeps a track list with a current position and moves through it on next and previous, following
 * the shuffle order and the repeat mode. The shuffle order is drawn lazily by at the first time a
 * shuffling list needs it. Before each move, stepOf maps the current list position back to its
 * step. Builder and PlaylistBuilder make lists from string arrays; PlaylistBuilder first replaces
 * playlist-type tracks with the entries of remote M3U files and can be cancelled. PlaylistLoader
 * stores a list as JSON together with current and the shuffle order, so a restored list resumes at
 * the same step.
 */
package com.GalbeNia.ViralSong.Free2018;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current track, a shuffle order and a repeat mode. Positions
 * (getItem, getCurrentIndex, ...) are always list positions; while playlistMode is SHUFFLE, next
 * and previous step through the shuffle order instead of the list order.
 */
public class Playlist {
    public enum ExpandMode { AUTOMATIC }
    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
    public enum AdvanceReason { MANUAL, COMPLETED }

    private static final String TAG = "Playlist";
    private static final Random random = new Random();

    /** id and playlistId name the same thing and are always set together. */
    public String id;
    public String playlistId;
    public String title;
    public String author;
    public String imageUrl;
    public String description;
    public String thumbnail;
    /** Asset sub-folder of the asset tracks; null or "" is the assets root. */
    public String audioFolder;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * This class never adds or removes items after construction; the builders and
     * PlaylistLoader.read each pass in a list of their own.
     */
    private final List<AudioItem> items;
    /** order[step] is the list position played at that step while shuffling. */
    private int[] order;
    /** List position of the current track, -1 for none. */
    private int current = -1;

    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.playlistId = id;
        this.items = items;
    }

    /** The list position played at this step; a list set to SHUFFLE without an order draws one. */
    private int at(int step) {
        // In SEQUENTIAL mode a step and a list position are the same number; out-of-range steps,
        // -1 included, pass through unchanged, so callers can still tell "none" from a track.
        if (playlistMode != PlaylistMode.SHUFFLE || !isValidIndex(step)) {
            return step;
        }
        // The order is drawn on first use, so a list switched to SHUFFLE needs no explicit shuffle
        // call, and the draw puts the current track first.
        if (order == null) {
            shuffle();
        }
        return order[step];
    }

    /** The step at which this list position is played, -1 for none. */
    private int stepOf(int index) {
        // Linear scan through at, so each lookup costs O(size); a current of -1 matches no step
        // and gives -1, which next turns into step 0.
        for (int step = 0; step < items.size(); step++) {
            if (at(step) == index) {
                return step;
            }
        }
        return -1;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return current;
    }

    public AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    public void setCurrentIndex(int index) {
        // Any position outside 0..size-1 clears the current track to -1 instead of failing.
        current = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrent(int index) {
        return isValidIndex(index) && index == current;
    }

    /** Position of this very item, -1 when absent. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares references, not contents, so an equal but distinct AudioItem is not found.
            if (getItem(i) == item) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // When a URI occurs more than once the first match wins; a null uri finds nothing.
            if (uri != null && uri.equals(getUri(i))) {
                return i;
            }
        }
        return -1;
    }

    /** Steps back; the first step stays, or wraps to the last when repeating all tracks. */
    public void previous() {
        int step = stepOf(current);
        // Examples with three tracks in SEQUENTIAL mode: from step 2 it goes to step 1. From step
        // 0 it stays at 0 under OFF or ONE_TRACK and goes to 2 under ALL_TRACKS. With no current
        // track (step -1) it takes the same branch as step 0.
        setCurrentIndex(at(step > 0 ? step - 1 : repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0));
    }

    /**
     * Steps to the next track and returns false when there is none. A finished track is played
     * again under ONE_TRACK; past the end the list wraps under ALL_TRACKS or when moved by hand.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // step is -1 when nothing is current, so the step+1 branch below starts at the first step.
        int step = stepOf(current);

        // Only an automatic advance repeats the track: a MANUAL next under ONE_TRACK still moves
        // on, and with no current track there is nothing to repeat.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && step != -1) {
            return true;
        }
        if (step + 1 < items.size()) {
            setCurrentIndex(at(step + 1));
            return true;
        }
        // A MANUAL next wraps to the first step even under OFF; a COMPLETED one wraps only under
        // ALL_TRACKS and otherwise returns false, leaving current on the last track.
        if (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            setCurrentIndex(at(0));
            return true;
        }
        return false;
    }

    /** Draws a new shuffle order that starts at the current track, so a round plays every track once. */
    public void shuffle() {
        // Inside-out Fisher-Yates: each i goes to a random slot j in 0..i and the previous
        // occupant of j moves to slot i, which gives a uniform permutation of 0..size-1.
        int[] shuffled = new int[items.size()];
        for (int i = 0; i < shuffled.length; i++) {
            int j = random.nextInt(i + 1);
            shuffled[i] = shuffled[j];
            shuffled[j] = i;
        }
        // Moves the current track to step 0 by a swap. Example: with size 3, draws j=0,0,1 give
        // [1,2,0]; with current 2, that track is found at step 1 and the swap gives [2,1,0], so
        // the next call to next plays track 1. With current -1 nothing matches and the order stays
        // as drawn.
        for (int i = 0; i < shuffled.length; i++) {
            if (shuffled[i] == current) {
                shuffled[i] = shuffled[0];
                shuffled[0] = current;
            }
        }
        order = shuffled;
    }

    /** The same playlist, by id. */
    public boolean isSameAs(Playlist other) {
        // A null id never matches, not even another null id.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same tracks played in the same order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            // Walks both lists step by step through at, so in SHUFFLE mode two lists with the same
            // tracks differ unless their orders agree; at may also draw a missing order on either
            // list.
            if (!AudioItem.same(getItem(at(i)), other.getItem(other.at(i)))) {
                return false;
            }
        }
        return true;
    }

    /** The same playlist in the same order at the same current track. */
    public boolean matches(Playlist other) {
        return isSameAs(other) && hasSameOrder(other) && getCurrentIndex() == other.getCurrentIndex();
    }

    static void trace() {
        Log.d(TAG, "aligning the list with the service's list");
    }

    /** True when a track type is "playlist": the list has remote lists to expand. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        String[] types = context.getResources().getStringArray(typesRes);
        // Only the first count entries are checked, count being the length of the shorter array;
        // for example, 5 types and 3 files checks types 0 to 2.
        int count = Math.min(types.length, context.getResources().getStringArray(filesRes).length);
        for (int i = 0; i < count; i++) {
            if (AudioItem.Type.of(types[i]) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** The tracks of four parallel arrays. */
    static List<AudioItem> tracks(String[] files, String[] titles, String[] descriptions, String[] types) {
        List<AudioItem> list = new ArrayList<>();
        // files sets the count; titles, descriptions and types must be at least as long, or the
        // indexing throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < files.length; i++) {
            list.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.of(types[i])));
        }
        return list;
    }

    /** Builds a list from the track resource arrays as they are. */
    public static class Builder {
        public String path;
        public String id;
        public ExpandMode expandMode;
        public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
        }

        /**
         * Appends to the tracks already added; repeated calls concatenate the resource sets in
         * call order.
         */
        public Builder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            items.addAll(tracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                res.getStringArray(descriptionsRes), res.getStringArray(typesRes)));
            return this;
        }

        public Playlist build() {
            // Copies the builder's list, so later addTracks calls do not reach playlists already
            // built.
            Playlist playlist = new Playlist(id, new ArrayList<>(items));
            playlist.playlistMode = playlistMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /**
     * Builds a list from the track arrays, replacing each "playlist" track by the tracks of the
     * M3U list at its URL (#EXTINF titles kept). A list that cannot be fetched fails the build.
     * build may be cancelled from another thread.
     */
    public static class PlaylistBuilder {
        public String author;
        public String imageUrl;
        public String description;
        public String thumbnail;
        private final String playlistId;
        private final String title;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * volatile so that a cancel from another thread is seen by the build loop and by fetch's
         * read loop.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistBuilder(String playlistId, String title) {
            this.playlistId = playlistId;
            this.title = title;
        }

        public PlaylistBuilder build(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancel before build starts leaves state CANCELLED and adds nothing.
            if (isCancelled()) {
                return this;
            }
            state = PlaylistLoader.LoaderState.RUNNING;
            for (AudioItem item : tracks(files, titles, descriptions, trackTypes)) {
                if (isCancelled()) {
                    return this;
                }
                // The playlist-type track itself is never added; its entries take its place, in
                // their order.
                if (item.type == AudioItem.Type.PLAYLIST) {
                    // One unreadable list stops the build at once; tracks gathered so far stay in
                    // items, but create then returns null.
                    if (!fetch(item)) {
                        return this;
                    }
                }
                else {
                    items.add(item);
                }
            }
            // A cancel that arrives during the last fetch keeps state CANCELLED instead of
            // COMPLETE.
            if (!isCancelled()) {
                state = PlaylistLoader.LoaderState.COMPLETE;
            }
            return this;
        }

        /** Adds the tracks of the list at source's URL; false, with the build failed unless cancelled, when it cannot be read. */
        private boolean fetch(AudioItem source) {
            String trackTitle = null;
            try {
                // A malformed source URI or entry line throws MalformedURLException, which is an
                // IOException, and fails the build like a network error.
                URL base = new URL(source.uri);
                URLConnection connection = base.openConnection();
                // Allows 15 s to connect and 15 s per read; a timeout is an IOException and fails
                // the build.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                try {
                    // The cancel check stops reading between lines; fetch still returns true, and
                    // build's loop then sees the cancel.
                    for (String line; (line = in.readLine()) != null && !isCancelled(); ) {
                        line = line.trim();
                        if (line.startsWith("#EXTINF:")) {
                            // The text after the first comma is the title, so "#EXTINF:215,Some
                            // Song" gives "Some Song"; without a comma indexOf returns -1 and the
                            // whole line is kept.
                            trackTitle = line.substring(line.indexOf(',') + 1).trim();
                        }
                        else if (line.length() > 0 && !line.startsWith("#")) {
                            // Entries resolve against the list's own URL, so a relative name
                            // points beside the list file; the title falls back to the entry line,
                            // and the description comes from the playlist track.
                            items.add(new AudioItem(new URL(base, line).toString(),
                                trackTitle != null ? trackTitle : line, source.description, AudioItem.Type.FILE));
                            // An #EXTINF title applies to the next entry only.
                            trackTitle = null;
                        }
                    }
                }
                finally {
                    in.close();
                }
            }
            catch (IOException e) {
                Log.w(TAG, "cannot expand " + source.uri, e);
                // A build cancelled while the list was being read stays cancelled.
                if (!isCancelled()) {
                    state = PlaylistLoader.LoaderState.FAILED;
                }
                return false;
            }
            return true;
        }

        /** The built list; null when cancelled or failed. */
        public Playlist create() {
            // Only CANCELLED and FAILED give null; in any other state, PENDING and RUNNING
            // included, the tracks gathered so far are returned.
            if (isCancelled() || state == PlaylistLoader.LoaderState.FAILED) {
                return null;
            }
            // Also a copy, so the builder's later additions do not reach this list; playlistMode
            // and repeatMode keep their SEQUENTIAL and OFF defaults.
            Playlist playlist = new Playlist(playlistId, new ArrayList<>(items));
            playlist.title = title;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.description = description;
            playlist.thumbnail = thumbnail;
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isStarted() {
            return state != PlaylistLoader.LoaderState.PENDING;
        }
    }

    /** Reads (load, then read) or writes (save) a playlist as a JSON file in the app's files. */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, COMPLETE, FAILED, CANCELLED }

        /**
         * volatile and public, so a cancel is made by setting CANCELLED from outside; load checks
         * for it both before and after reading.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** Modification time of the loaded file, epoch ms. */
        public long lastModified;
        private final Playlist playlist;
        private String json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; a missing file throws FileNotFoundException. */
        public void load(Context context, String filename) throws IOException {
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.RUNNING;
            File file = context.getFileStreamPath(filename);
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            try {
                // The buffer is sized from file.length() before reading; readFully throws
                // EOFException if the file turns out shorter.
                byte[] data = new byte[(int) file.length()];
                in.readFully(data);
                json = new String(data, "UTF-8");
                lastModified = file.lastModified();
            }
            finally {
                in.close();
            }
            // A cancel during the read stays CANCELLED rather than becoming COMPLETE; json is kept
            // either way.
            if (state == LoaderState.RUNNING) {
                state = LoaderState.COMPLETE;
            }
        }

        /** The playlist of the loaded file. */
        public Playlist read(Context context) throws IOException {
            try {
                // json is set only by load, so read must follow it. Bad JSON, a missing tracks,
                // type, playlistMode, repeatMode or current key, or an unknown enum name all end
                // as an IOException with state FAILED.
                JSONObject o = new JSONObject(json);
                JSONArray tracks = o.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    // Keys missing from the file read back as null through the optString fallback.
                    AudioItem item = new AudioItem(t.optString("uri", null), t.optString("title", null),
                        t.optString("description", null), AudioItem.Type.valueOf(t.getString("type")));
                    item.artist = t.optString("artist", null);
                    item.album = t.optString("album", null);
                    item.year = t.optString("year", null);
                    items.add(item);
                }
                Playlist p = new Playlist(o.optString("id", null), items);
                p.title = o.optString("title", null);
                p.author = o.optString("author", null);
                p.imageUrl = o.optString("imageUrl", null);
                p.description = o.optString("description", null);
                p.thumbnail = o.optString("thumbnail", null);
                p.audioFolder = o.optString("audioFolder", null);
                p.playlistMode = PlaylistMode.valueOf(o.getString("playlistMode"));
                p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
                // current and order are assigned directly, bypassing setCurrentIndex and shuffle,
                // so the saved step sequence resumes unchanged.
                p.current = o.getInt("current");
                JSONArray order = o.optJSONArray("order");
                if (order != null) {
                    p.order = new int[order.length()];
                    for (int i = 0; i < p.order.length; i++) {
                        p.order[i] = order.getInt(i);
                    }
                }
                return p;
            }
            catch (JSONException | IllegalArgumentException | NullPointerException e) {
                state = LoaderState.FAILED;
                throw new IOException("bad playlist file", e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            Playlist p = playlist;
            String text;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : p.items) {
                    // put with a null value stores no key, so unset fields are simply absent from
                    // the file and read gives them back as null.
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("artist", item.artist).put("album", item.album).put("year", item.year)
                        .put("description", item.description).put("type", item.type.name()));
                }
                JSONObject o = new JSONObject().put("id", p.id).put("title", p.title).put("author", p.author)
                    .put("imageUrl", p.imageUrl).put("description", p.description).put("thumbnail", p.thumbnail)
                    .put("audioFolder", p.audioFolder).put("playlistMode", p.playlistMode.name())
                    .put("repeatMode", p.repeatMode.name()).put("current", p.current).put("tracks", tracks);
                // order is written only once it has been drawn, so a list that was never shuffled
                // reloads without one and draws it on first use.
                if (p.order != null) {
                    JSONArray order = new JSONArray();
                    for (int i : p.order) {
                        order.put(i);
                    }
                    o.put("order", order);
                }
                text = o.toString();
            }
            catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any existing file of that name; text is fully built first, so
            // a JSON failure never touches the old file.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            }
            finally {
                out.close();
            }
            state = LoaderState.COMPLETE;
        }

        /** True once the loader was stopped before its end. */
        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }
    }
}
