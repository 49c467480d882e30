package com.GalbeNia.ViralSong.Free2018;

final class Audio337863$18 implements Runnable {
    final AudioItem track;
    final Audio337863 owner;

    Audio337863$18(final Audio337863 owner, final AudioItem track) {
        super();
        this.owner = owner;
        this.track = track;
    }

    /**
     * Fallback path that shows only title and description, with every other info field blanked.
     * Here access$5500 runs before the fields are filled.
     */
    @Override
    public void run() {
        this.owner.removeDialog(3);
        Audio337863.access$5300(this.owner);
        Audio337863.access$5500(this.owner);
        this.owner.trackInfoTitle = this.track.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.track.description;
        Audio337863.access$5100(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
