/*
 * Single-method listener that receives a TrackMetadata, or null.
 */
package com.GalbeNia.ViralSong.Free2018;

/** Receives a track's tags on the main thread; null when none could be read. */
public interface TrackInfoCallback {
    void onTrackInfo(TrackMetadata trackMetadata);
}
