package com.GalbeNia.ViralSong.Free2018;

/**
 * Forwards a loaded track to the owner together with the item it was requested for.
 */
final class Audio337863$16 implements MetadataTask.TrackCallback {
    final AudioItem track;
    final Audio337863 owner;

    Audio337863$16(final Audio337863 owner, final AudioItem track) {
        super();
        this.owner = owner;
        this.track = track;
    }

    @Override
    public void onTrackLoaded(final LoadedTrack track) {
        Audio337863.access$3300(this.owner, this.track, track);
    }

    @Override
    public void onLoadError(final String lastBadHtml, final int errorCode) {
        // Only codes -3 and -1 keep the returned page on the owner. Other errors are dropped.
        if (errorCode == -3 || errorCode == -1) {
            this.owner.lastBadHtml = lastBadHtml;
        }
    }
}
