// Stand-in for the ad service (ads are not rebuilt): loads no ad and leaves the container empty.
package com.GalbeNia.ViralSong.Free2018;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdHelper {
    public static void loadAds(Activity activity, LinearLayout container) {
    }

    public static void loadAds(Activity activity, LinearLayout container, AdConfig.AdPlacement placement, boolean suppressAdMob) {
    }
}
