/*
 * Failure step of the track info lookup on the Audio337863 screen, meant to run on the main thread
 * since it changes dialogs and shows a toast.
 */
package com.GalbeNia.ViralSong.Free2018;

import android.widget.Toast;

final class Audio337863_TrackInfoFailure implements Runnable {
    final Audio337863 owner;

    Audio337863_TrackInfoFailure(final Audio337863 owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Closes the progress dialog, then shows a long toast saying track info is unavailable.
        this.owner.removeDialog(Audio337863.TRACK_INFO_PROGRESS_DIALOG);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
