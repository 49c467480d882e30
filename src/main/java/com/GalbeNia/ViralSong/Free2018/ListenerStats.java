/*
 * Parses a stream server's seven-field status line into listener counts, status, bitrate and
 * title, returning the shared none() instance when the page cannot be read.
 */
package com.GalbeNia.ViralSong.Free2018;

/**
 * The listener statistics of a SHOUTcast stream, from its status page "7.html", whose body is
 * "current,status,peak,max,unique,bitrate,song title".
 */
public class ListenerStats {
    private static final ListenerStats NONE = new ListenerStats();

    public int currentListeners;
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String serverTitle = "";

    /** The one instance that stands for "no statistics". */
    public static ListenerStats none() {
        // parse returns this same object on failure, so a result can be tested against none() by
        // identity.
        return NONE;
    }

    public String getServerTitle() {
        return serverTitle;
    }

    /** The statistics of a status page, or none() when it has none. */
    static ListenerStats parse(String page) {
        // Tags are stripped and the split stops at seven fields, so commas in the song title stay
        // in it: "5,1,9,100,7,128,A, B" gives the title "A, B".
        String[] f = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // With fewer than seven fields there are no statistics to read.
        if (f.length < 7) {
            return NONE;
        }
        try {
            ListenerStats stats = new ListenerStats();
            stats.currentListeners = Integer.parseInt(f[0].trim());
            stats.status = Integer.parseInt(f[1].trim());
            stats.peakListeners = Integer.parseInt(f[2].trim());
            stats.maxListeners = Integer.parseInt(f[3].trim());
            stats.uniqueListeners = Integer.parseInt(f[4].trim());
            stats.bitrate = Integer.parseInt(f[5].trim());
            stats.serverTitle = f[6].trim();
            return stats;
        }
        catch (NumberFormatException e) {
            // A field that is not an integer discards the whole line instead of keeping part of
            // the result.
            return NONE;
        }
    }
}
