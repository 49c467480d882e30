/*
 * The context argument is ignored; every caller gets STREAM, PlayerType's only value.
 */
package com.GalbeNia.ViralSong.Free2018;

import android.content.Context;

/** Player settings; tracks are always streamed. */
public class PodcastPreferences {
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
