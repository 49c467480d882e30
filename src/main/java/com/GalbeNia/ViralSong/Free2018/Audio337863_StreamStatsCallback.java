/*
 * A MetadataTask callback made for one request on the Audio337863 screen: a loaded track goes to
 * showTrackInfo together with the item it was asked for, and an error can only set one field on
 * the owner.
 */
package com.GalbeNia.ViralSong.Free2018;

/**
 * Forwards a loaded track to the owner together with the item it was requested for.
 */
final class Audio337863_StreamStatsCallback implements MetadataTask.TrackCallback {
    final AudioItem item;
    final Audio337863 owner;

    Audio337863_StreamStatsCallback(final Audio337863 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onTrackLoaded(final LoadedTrack track) {
        this.owner.showTrackInfo(this.item, track);
    }

    @Override
    public void onLoadError(final String lastBadHtml, final int errorCode) {
        // Only codes -3 and -1 keep the failed stream on the owner. Other errors are dropped.
        if (errorCode == -3 || errorCode == -1) {
            this.owner.lastBadHtml = lastBadHtml;
        }
    }
}
