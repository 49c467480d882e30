package com.GalbeNia.ViralSong.Free2018;

final class Audio361125$17 implements TrackInfoCallback {
    final AudioItem track;
    final Audio361125 owner;

    Audio361125$17(final Audio361125 owner, final AudioItem track) {
        super();
        this.owner = owner;
        this.track = track;
    }

    /**
     * Removes dialog 3 and sets the info fields before showing dialog 2. Null metadata blanks
     * artist, album and year so no stale values carry over.
     */
    @Override
    public void onTrackInfo(final TrackMetadata trackMetadata) {
        this.owner.removeDialog(3);
        Audio361125.access$5300(this.owner);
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
        // The Shoutcast field is always empty on this path.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.track.description;
        Audio361125.access$5100(this.owner);
        this.owner.showingTrackInfo = true;
        Audio361125.access$5500(this.owner);
        this.owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
