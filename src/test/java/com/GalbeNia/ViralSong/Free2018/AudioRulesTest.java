/*
 * Checks the plain rules under the audio screens without any screen: building, expanding, saving
 * and loading a Playlist, moving next and previous under each repeat and shuffle mode, and parsing
 * stream statistics into ListenerStats. The playlist test serves the M3U text kept in
 * Audio337863Test from a LoopbackServer, stops the server in a finally block, then round-trips the
 * built list through a JSON file in the app's private files. The order test drives one four-track
 * list through the modes in sequence, each step starting from the index the step before it left.
 */
package com.GalbeNia.ViralSong.Free2018;

import static org.junit.Assert.*;

import android.app.Application;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist, shuffle/repeat and stream statistics rules the audio screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class AudioRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Collects each position's URI in position order, so a check on it shows whether shuffling
     * moved any track.
     */
    private static List<String> uris(Playlist playlist) {
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            uris.add(playlist.getUri(i));
        }
        return uris;
    }

    @Test
    public void playlistExpandSaveLoadRoundTrip() throws Exception {
        LoopbackServer server = new LoopbackServer().serve("/lists/more.m3u", "audio/x-mpegurl", Audio337863Test.M3U.getBytes("UTF-8")).start();
        Playlist expanded;
        try {
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "Title");
            builder.author = "Author";
            // The playlist-type entry is fetched and replaced by the tracks it lists, so two
            // entries become three: a.wav plus the list's two.
            expanded = builder.build(new String[] { "a.wav", "http://example.com/lists/more.m3u" },
                new String[] { "A", "More" }, new String[] { "", "" }, new String[] { "file", "playlist" }).create();
            // A list not found fails the whole build.
            assertNull(new Playlist.PlaylistBuilder("id", "Title").build(new String[] { "http://example.com/lists/gone.m3u", "b.wav" },
                new String[] { "Gone", "B" }, new String[] { "", "" }, new String[] { "playlist", "file" }).create());
        }
        finally {
            server.stop();
        }
        // A list's tracks take its #EXTINF titles and resolve against its address.
        List<String> order = List.of("a.wav", "http://example.com/audio/one.wav", "http://example.com/audio/two.wav");
        assertEquals(order, uris(expanded));
        assertEquals("Remote Two", expanded.getItem(2).title);

        // Shuffle mode, repeat all, a drawn order, current index 1 and an edited artist are all
        // set before saving, so the round trip covers each of them.
        expanded.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        expanded.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expanded.shuffle();
        expanded.setCurrentIndex(1);
        expanded.getItem(0).artist = "Artist";
        new Playlist.PlaylistLoader(expanded).save(app, "round.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "round.json");
        Playlist read = loader.read(app);
        assertFalse(loader.isCancelled() || loader.isFailed());
        // Beyond matches, the test checks id, author, repeat mode, one item's artist and the URI
        // order one by one.
        assertTrue(read.matches(expanded));
        assertEquals("id", read.playlistId);
        assertEquals("Author", read.author);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals("Artist", read.getItem(0).artist);
        assertEquals(order, uris(read));

        try {
            // A missing file fails in load itself with FileNotFoundException; a file cut short
            // loads, fails only in read, and leaves the loader marked as failed.
            new Playlist.PlaylistLoader().load(app, "missing.json");
            fail();
        }
        catch (FileNotFoundException expected) {
        }
        OutputStream out = app.openFileOutput("bad.json", 0);
        // A JSON document cut off after its first key.
        out.write("{\"tracks\":".getBytes("UTF-8"));
        out.close();
        Playlist.PlaylistLoader bad = new Playlist.PlaylistLoader();
        bad.load(app, "bad.json");
        try {
            bad.read(app);
            fail();
        }
        catch (IOException expected) {
            assertTrue(bad.isFailed());
        }

        Playlist.PlaylistBuilder cancelled = new Playlist.PlaylistBuilder("id", "Title");
        // Cancelling before build makes create return null, the same result as a list that cannot
        // be found.
        cancelled.cancel();
        assertNull(cancelled.build(new String[] { "a.wav" }, new String[] { "A" }, new String[] { "" }, new String[] { "file" }).create());
    }

    @Test
    public void repeatAndShuffleOrder() {
        String[] files = { "t0.wav", "t1.wav", "t2.wav", "t3.wav" };
        // Titles and descriptions reuse the file names; only URIs and indexes are checked.
        Playlist p = new Playlist.PlaylistBuilder("id", "Title").build(files, files, files, new String[] { "file", "file", "file", "file" }).create();

        // Repeat off: a finished last track ends the list; a move by hand wraps; the first track stays first.
        p.setCurrentIndex(3);
        // next returns whether playback goes on: with repeat off, COMPLETED on index 3 returns
        // false, while MANUAL wraps 3 to 0.
        assertFalse(p.next(Playlist.AdvanceReason.COMPLETED));
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(0, p.getCurrentIndex());
        // One track: a finished track plays again; by hand the list moves on.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, p.getCurrentIndex());
        // All tracks: the end wraps to the first, the first back to the last.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(3);
        assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(3, p.getCurrentIndex());

        // Shuffle: positions keep the list order and the current track; a round starts at the current
        // track, plays each other track once in a drawn order and ends under repeat off; by hand it wraps.
        p.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.OFF;
        // shuffle draws a play order but leaves the positions and the current index 3 as they
        // were.
        p.shuffle();
        assertEquals(List.of(files), uris(p));
        assertEquals(3, p.getCurrentIndex());
        List<Integer> round = new ArrayList<>();
        // Records each index reached until next returns false: three steps, one for each other
        // track.
        while (p.next(Playlist.AdvanceReason.COMPLETED)) {
            round.add(p.getCurrentIndex());
        }
        assertEquals(3, round.size());
        // A manual next after the round's end wraps back to the round's start, index 3.
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(3, p.getCurrentIndex());
        assertEquals(new HashSet<>(List.of(0, 1, 2)), new HashSet<>(round));
        // Previous steps back through the same order, from the first step to the last under repeat all.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // From index 3, previous lands on round.get(2), the round's last step, and then on
        // round.get(1).
        p.previous();
        assertEquals(round.get(2), Integer.valueOf(p.getCurrentIndex()));
        p.previous();
        assertEquals(round.get(1), Integer.valueOf(p.getCurrentIndex()));
    }

    @Test
    public void streamStatisticsParsing() throws Exception {
        // The fields are read from the comma list in the body in order: 12 current, 1 status, 30
        // peak, 500 max, 10 unique, 128 bitrate; everything after the sixth comma, commas
        // included, becomes the title.
        ListenerStats stats = ListenerStats.parse("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>12,1,30,500,10,128,Artist - Song, live</body></html>");
        assertEquals(12, stats.currentListeners);
        assertEquals(1, stats.status);
        assertEquals(30, stats.peakListeners);
        assertEquals(500, stats.maxListeners);
        assertEquals(10, stats.uniqueListeners);
        assertEquals(128, stats.bitrate);
        assertEquals("Artist - Song, live", stats.getServerTitle());
        // Text with no comma list, or with a field that is not a number, yields the shared none()
        // instance, checked by identity.
        assertSame(ListenerStats.none(), ListenerStats.parse("<html><body>Server is down</body></html>"));
        assertSame(ListenerStats.none(), ListenerStats.parse("1,2,three,4,5,6,x"));

        // The server serves nothing here, so the stream address fails, and doInBackground, called
        // directly on a task built with null, returns none().
        LoopbackServer server = new LoopbackServer().start();
        try {
            assertSame(ListenerStats.none(), new StreamInfoTask(null).doInBackground("http://example.com/radio/live"));
        }
        finally {
            server.stop();
        }
    }
}
