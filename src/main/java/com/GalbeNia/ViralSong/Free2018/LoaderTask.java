/*
 * Base for AsyncTask lookups that report no progress, plus a helper that reads four text tags from
 * a MediaMetadataRetriever. tags expects the retriever's data source to be set already and
 * releases the retriever in every case, so each retriever serves a single call.
 */
package com.GalbeNia.ViralSong.Free2018;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/** A background lookup of a track's information. */
public abstract class LoaderTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    /** Receives the tags; values that could not be read are null. */
    public interface Callback {
        void onTrackInfo(String title, String artist, String album, String year);
    }

    /** Title, artist, album and year of the source set on the retriever, which is released. */
    static String[] tags(MediaMetadataRetriever retriever) {
        try {
            return new String[] {
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)
            };
        }
        finally {
            // Runs even when an extractMetadata call throws; a failing release is ignored, so the
            // tags or the first exception still reach the caller.
            try {
                retriever.release();
            }
            catch (IOException e) {
                // nothing left to free
            }
        }
    }
}
