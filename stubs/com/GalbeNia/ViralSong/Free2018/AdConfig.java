// Stand-in for the ad service's configuration (ads are not rebuilt): the placements the code names.
package com.GalbeNia.ViralSong.Free2018;

public class AdConfig {
    public enum AdPlacement {
        CONTENT
    }
}
