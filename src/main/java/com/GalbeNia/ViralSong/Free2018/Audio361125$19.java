package com.GalbeNia.ViralSong.Free2018;

import android.widget.Toast;

final class Audio361125$19 implements Runnable {
    final Audio361125 owner;

    Audio361125$19(final Audio361125 owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void run() {
        // Closes dialog 3 and shows a long toast that track info could not be loaded.
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
