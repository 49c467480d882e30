/*
 * A Runnable for the Audio361125 screen, used when the item's tags cannot be read; it shows the
 * item's own title and description.
 */
package com.GalbeNia.ViralSong.Free2018;

final class Audio361125_TrackInfoFallback implements Runnable {
    final AudioItem item;
    final Audio361125 owner;

    Audio361125_TrackInfoFallback(final Audio361125 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Shows track info with only title and description and every other field blank. Here
     * the info dialog is dropped before the fields are set.
     */
    @Override
    public void run() {
        this.owner.removeDialog(Audio361125.GETTING_TRACK_INFO_DIALOG);
        this.owner.clearPendingTrackInfo();
        // Dropping the cached dialog makes showDialog build it again from the fields set below.
        this.owner.removeDialog(Audio361125.TRACK_INFO_DIALOG);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Each showing starts at the top of the text.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Audio361125.TRACK_INFO_DIALOG);
        // The error label keeps this path apart from the MediaMetadata one in analytics.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
