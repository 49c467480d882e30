/*
 * Only a nested callback interface, with one success path carrying a LoadedTrack and one error
 * path carrying a code.
 */
package com.GalbeNia.ViralSong.Free2018;

/** Holds the callback of a stream metadata lookup. */
public final class MetadataTask {
    public interface TrackCallback {
        void onTrackLoaded(LoadedTrack track);

        /** lastBadHtml: the stream whose status page gave no statistics. */
        void onLoadError(String lastBadHtml, int errorCode);
    }
}
