/*
 * Returns fixed answers, so caching and downloading are always on for every caller.
 */
package com.GalbeNia.ViralSong.Free2018;

/**
 * Audio cache switches. The app has no setting for them: caching and downloads are on.
 */
public final class CacheSettings {

    public static boolean isEnabled() {
        return true;
    }

    public static boolean isDownloadAllowed() {
        return true;
    }
}
