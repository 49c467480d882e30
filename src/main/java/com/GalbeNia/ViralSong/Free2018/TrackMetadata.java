/*
 * Plain mutable holder of three tag strings; fields that are never set stay null.
 */
package com.GalbeNia.ViralSong.Free2018;

/** A track's tags. */
public class TrackMetadata {
    public String artist;
    public String album;
    public String year;
}
