/*
 * Failure step of the track info lookup on the Audio361125 screen; it must run on the main thread
 * since it closes a dialog and shows a toast.
 */
package com.GalbeNia.ViralSong.Free2018;

import android.widget.Toast;

final class Audio361125_TrackInfoFailure implements Runnable {
    final Audio361125 owner;

    Audio361125_TrackInfoFailure(final Audio361125 owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Closes the progress dialog and shows a long toast that track info could not be loaded.
        this.owner.removeDialog(Audio361125.GETTING_TRACK_INFO_DIALOG);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
