package com.GalbeNia.ViralSong.Free2018;

/**
 * Passes a loaded track back to the owner along with the item that requested it.
 */
final class Audio361125$16 implements MetadataTask.TrackCallback {
    final AudioItem track;
    final Audio361125 owner;

    Audio361125$16(final Audio361125 owner, final AudioItem track) {
        super();
        this.owner = owner;
        this.track = track;
    }

    @Override
    public void onTrackLoaded(final LoadedTrack track) {
        Audio361125.access$3300(this.owner, this.track, track);
    }

    @Override
    public void onLoadError(final String lastBadHtml, final int errorCode) {
        // Only codes -3 and -1 keep the returned page on the owner. Other codes are ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.owner.lastBadHtml = lastBadHtml;
        }
    }
}
