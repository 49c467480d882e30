/*
 * Formats milliseconds for display, truncating to whole seconds.
 */
package com.GalbeNia.ViralSong.Free2018;

import java.util.Locale;

public class TimeFormatter {
    /** Milliseconds as "m:ss". */
    public static String format(int millis) {
        // Negative values clamp to 0:00; 90500 gives 1:30; 3600000 gives 60:00, with no hours.
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
