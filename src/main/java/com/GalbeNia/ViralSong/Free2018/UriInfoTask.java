/*
 * In the background, opens one path or URL with MediaMetadataRetriever, collects four tag strings
 * through tags() and passes them in that order to the callback in onPostExecute.
 */
package com.GalbeNia.ViralSong.Free2018;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a file or URL through the platform's metadata reader. */
public class UriInfoTask extends LoaderTask<String, String[]> {
    private final Callback callback;

    public UriInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected String[] doInBackground(String... uris) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // Strings starting with "http" use the network overload with an empty header map;
            // every other string is treated as a local path.
            if (uris[0].startsWith("http")) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            }
            else {
                retriever.setDataSource(uris[0]);
            }
            return tags(retriever);
        }
        catch (RuntimeException e) {
            // Any failure to open or read gives four nulls, so onPostExecute can still index 0 to
            // 3.
            return new String[4];
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        callback.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
    }
}
