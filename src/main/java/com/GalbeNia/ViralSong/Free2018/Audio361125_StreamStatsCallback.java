/*
 * Made per request on the Audio361125 screen, linking a MetadataTask result to the item it was
 * started for; errors never call back into the screen and can only set one field.
 */
package com.GalbeNia.ViralSong.Free2018;

/**
 * Passes a loaded track back to the owner along with the item that requested it.
 */
final class Audio361125_StreamStatsCallback implements MetadataTask.TrackCallback {
    final AudioItem item;
    final Audio361125 owner;

    Audio361125_StreamStatsCallback(final Audio361125 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onTrackLoaded(final LoadedTrack track) {
        this.owner.showTrackInfo(this.item, track);
    }

    @Override
    public void onLoadError(final String lastBadHtml, final int errorCode) {
        // Only codes -3 and -1 keep the failed stream on the owner. Other codes are ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.owner.lastBadHtml = lastBadHtml;
        }
    }
}
