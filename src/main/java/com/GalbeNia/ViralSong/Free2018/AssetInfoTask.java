/*
 * A LoaderTask that reads tags off the main thread and hands the four values to the callback in
 * onPostExecute.
 */
package com.GalbeNia.ViralSong.Free2018;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset file through the platform's metadata reader; closes the descriptor. */
public class AssetInfoTask extends LoaderTask<AssetFileDescriptor, String[]> {
    private final Callback callback;

    public AssetInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor afd = files[0];
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // The offset and length limit the reader to the asset's own bytes within the file the
            // descriptor opens.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return tags(retriever);
        }
        catch (RuntimeException e) {
            // A failed read still yields four slots, all null, so onPostExecute can index 0 to 3.
            return new String[4];
        }
        finally {
            try {
                // The descriptor is closed on success and on failure alike.
                afd.close();
            }
            catch (IOException e) {
                // already closed
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        callback.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
    }
}
