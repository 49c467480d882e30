/*
 * A Runnable for the Audio337863 screen that shows track info from the playlist item alone when
 * its tags cannot be read.
 */
package com.GalbeNia.ViralSong.Free2018;

final class Audio337863_TrackInfoFallback implements Runnable {
    final AudioItem item;
    final Audio337863 owner;

    Audio337863_TrackInfoFallback(final Audio337863 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Fallback path that shows only title and description, with every other info field blanked.
     * Here the info dialog is dropped before the fields are filled.
     */
    @Override
    public void run() {
        this.owner.removeDialog(Audio337863.TRACK_INFO_PROGRESS_DIALOG);
        this.owner.clearPendingTrackInfo();
        // removeDialog drops the cached dialog, so the showDialog below builds it afresh from the
        // fields set here.
        this.owner.removeDialog(Audio337863.TRACK_INFO_DIALOG);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The new info starts scrolled to the top.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Audio337863.TRACK_INFO_DIALOG);
        // Logged with an error label so this path is told apart from the MediaMetadata one.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
