/*
 * The TrackInfoCallback for one item on the Audio337863 screen: it takes the tags read for that
 * item and shows them in the track info dialog.
 */
package com.GalbeNia.ViralSong.Free2018;

final class Audio337863_TrackTagsCallback implements TrackInfoCallback {
    final AudioItem item;
    final Audio337863 owner;

    Audio337863_TrackTagsCallback(final Audio337863 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Closes the progress dialog and fills the info fields before the info dialog is shown. A null
     * metadata blanks artist, album and year so values from an earlier track never remain.
     */
    @Override
    public void onTrackInfo(final TrackMetadata trackMetadata) {
        this.owner.removeDialog(Audio337863.TRACK_INFO_PROGRESS_DIALOG);
        this.owner.clearPendingTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        if (trackMetadata != null) {
            this.owner.trackInfoArtist = trackMetadata.artist;
            this.owner.trackInfoAlbum = trackMetadata.album;
            this.owner.trackInfoYear = trackMetadata.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared for this path.
        this.owner.trackInfoShoutcast = "";
        // Title and description always come from the playlist item, not from the tags.
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        // Removing first makes showDialog rebuild the dialog, so it shows these fields rather than
        // those of an earlier track.
        this.owner.removeDialog(Audio337863.TRACK_INFO_DIALOG);
        this.owner.showDialog(Audio337863.TRACK_INFO_DIALOG);
        // The MediaMetadata label marks this path in analytics, apart from the fallback's error
        // label.
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
