/*
 * Looks up accent colour names by index, using index 0 when the given index is out of range.
 */
package com.GalbeNia.ViralSong.Free2018;

import android.content.Context;

/** The app's accent colours, by index into R.array.accent_color_names. */
public class ColorUtils {
    public static int getDefaultIndex(Context context) {
        return 0;
    }

    public static String getName(Context context, int index) {
        String[] names = context.getResources().getStringArray(R.array.accent_color_names);
        // Example: with three names, index 5 or -1 both give names[0].
        return names[index >= 0 && index < names.length ? index : getDefaultIndex(context)];
    }
}
