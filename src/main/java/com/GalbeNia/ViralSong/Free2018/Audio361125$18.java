package com.GalbeNia.ViralSong.Free2018;

final class Audio361125$18 implements Runnable {
    final AudioItem track;
    final Audio361125 owner;

    Audio361125$18(final Audio361125 owner, final AudioItem track) {
        super();
        this.owner = owner;
        this.track = track;
    }

    /**
     * Shows track info with only title and description and every other field blank. Here
     * access$5500 runs before the fields are set.
     */
    @Override
    public void run() {
        this.owner.removeDialog(3);
        Audio361125.access$5300(this.owner);
        Audio361125.access$5500(this.owner);
        this.owner.trackInfoTitle = this.track.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.track.description;
        Audio361125.access$5100(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
