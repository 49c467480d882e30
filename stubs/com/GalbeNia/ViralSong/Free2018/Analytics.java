// Stand-in for the analytics service (not rebuilt): events are sent nowhere.
package com.GalbeNia.ViralSong.Free2018;

public class Analytics {
    public static void logEvent(String category, String action, String label) {
    }

    public static void logAction(String category, String action, String label) {
    }

    public static void trackEvent(String category, String action, String label) {
    }
}
