/*
 * Returns the app's label as the package manager loads it from the application info.
 */
package com.GalbeNia.ViralSong.Free2018;

import android.content.Context;

/** Facts about the app itself. */
public class AppInfo {
    /** The app's label, the same for every track. */
    public static String getAppName(Context context, int track) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
