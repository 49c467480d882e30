/*
 * Receives the tags read for one item on the Audio361125 screen and puts them in the track info
 * dialog.
 */
package com.GalbeNia.ViralSong.Free2018;

final class Audio361125_TrackTagsCallback implements TrackInfoCallback {
    final AudioItem item;
    final Audio361125 owner;

    Audio361125_TrackTagsCallback(final Audio361125 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Removes the progress dialog and sets the info fields before showing the info dialog. Null
     * metadata blanks artist, album and year so no stale values carry over.
     */
    @Override
    public void onTrackInfo(final TrackMetadata trackMetadata) {
        this.owner.removeDialog(Audio361125.GETTING_TRACK_INFO_DIALOG);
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
        // The Shoutcast field is always empty on this path.
        this.owner.trackInfoShoutcast = "";
        // Title and description come from the playlist item even when tags were read.
        this.owner.trackInfoDescription = this.item.description;
        // The scroll offset is reset so the new text starts at the top.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        // Without the removal, showDialog would reuse the dialog built for an earlier track and
        // its old text.
        this.owner.removeDialog(Audio361125.TRACK_INFO_DIALOG);
        this.owner.showDialog(Audio361125.TRACK_INFO_DIALOG);
        // The MediaMetadata label marks the path where the tag reader answered.
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
