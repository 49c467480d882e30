package com.GalbeNia.ViralSong.Free2018;

final class Audio337863$17 implements TrackInfoCallback {
    final AudioItem track;
    final Audio337863 owner;

    Audio337863$17(final Audio337863 owner, final AudioItem track) {
        super();
        this.owner = owner;
        this.track = track;
    }

    /**
     * Closes dialog 3 and fills the info fields before dialog 2 is shown. A null metadata blanks
     * artist, album and year so values from an earlier track never remain.
     */
    @Override
    public void onTrackInfo(final TrackMetadata trackMetadata) {
        this.owner.removeDialog(3);
        Audio337863.access$5300(this.owner);
        this.owner.trackInfoTitle = this.track.title;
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
        this.owner.trackInfoDescription = this.track.description;
        Audio337863.access$5100(this.owner);
        this.owner.showingTrackInfo = true;
        Audio337863.access$5500(this.owner);
        this.owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
