// Stand-in for the ad service's manager (ads are not rebuilt): loads no ad.
package com.GalbeNia.ViralSong.Free2018;

import android.content.Context;
import android.widget.LinearLayout;

public class AdManager {
    public static void loadContentAd(Context context, LinearLayout container) {
    }

    public static void refresh() {
    }
}
