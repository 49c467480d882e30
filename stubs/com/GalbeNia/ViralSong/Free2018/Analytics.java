// Stand-in for the analytics service (not rebuilt): events are recorded locally, in memory.
package com.GalbeNia.ViralSong.Free2018;

import java.util.ArrayList;
import java.util.List;

public class Analytics {
    public static final List<String> events = new ArrayList<>();

    public static void logEvent(String category, String action, String label) {
        events.add(category + "/" + action + "/" + label);
    }

    public static void logAction(String category, String action, String label) {
        logEvent(category, action, label);
    }

    public static void trackEvent(String category, String action, String label) {
        logEvent(category, action, label);
    }
}
