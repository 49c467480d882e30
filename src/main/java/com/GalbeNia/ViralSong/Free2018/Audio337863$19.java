package com.GalbeNia.ViralSong.Free2018;

import android.widget.Toast;

final class Audio337863$19 implements Runnable {
    final Audio337863 owner;

    Audio337863$19(final Audio337863 owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void run() {
        // Closes dialog 3, then shows a long toast saying track info is unavailable.
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
