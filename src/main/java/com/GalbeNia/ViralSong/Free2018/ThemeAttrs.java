/*
 * Static helpers that read theme and style attributes through TypedArray, and each recycles the
 * array it reads. getActivityTheme builds a themed context that the other helpers can read from.
 * An array from obtainStyle serves exactly one call to getTextColor or getSecondaryColor, because
 * both recycle it.
 */
package com.GalbeNia.ViralSong.Free2018;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/** Reads values from themes. */
public class ThemeAttrs {
    /** A context themed as the named activity is in the manifest (the app theme when it has none). */
    public static Context getActivityTheme(Context context, String className) {
        int theme = 0;
        try {
            // getThemeResource falls back to the application theme when the activity declares
            // none; the catch covers a class name that is not in the manifest.
            theme = context.getPackageManager().getActivityInfo(new ComponentName(context, className), 0).getThemeResource();
        } catch (PackageManager.NameNotFoundException e) {
            theme = context.getApplicationInfo().theme;
        }
        return new ContextThemeWrapper(context, theme);
    }

    /** The resource id a theme attribute holds, 0 when unset. */
    public static int getResourceId(Context context, int attr) {
        TypedArray ta = context.obtainStyledAttributes(new int[] {attr});
        int id = ta.getResourceId(0, 0);
        ta.recycle();
        return id;
    }

    /** The colour a theme attribute holds. */
    public static int getColor(Context context, int attr) {
        TypedArray ta = context.obtainStyledAttributes(new int[] {attr});
        // An unset attribute gives 0, which is fully transparent black.
        int color = ta.getColor(0, 0);
        ta.recycle();
        return color;
    }

    /** A style's primary and secondary text colours, for getTextColor and getSecondaryColor. */
    public static TypedArray obtainStyle(Context context, int styleRes) {
        // Index 0 is the primary and index 1 the secondary text colour, in the order of this
        // array, and the two readers below depend on that order.
        return context.obtainStyledAttributes(styleRes, new int[] {android.R.attr.textColorPrimary, android.R.attr.textColorSecondary});
    }

    /** The style's text colour; recycles the array. */
    public static int getTextColor(TypedArray style) {
        // White when the style sets no primary text colour.
        int color = style.getColor(0, Color.WHITE);
        style.recycle();
        return color;
    }

    /** primaryColor at half the opacity of the style's secondary text colour; recycles the array. */
    public static int getSecondaryColor(TypedArray style, int primaryColor) {
        // The unsigned shift by 25 keeps the top 7 bits, half the alpha byte, without
        // sign-extending alphas of 0x80 or more; e.g. alpha 0xB3 gives 0x59, and the default
        // 0x80000000 gives 0x40.
        int alpha = style.getColor(1, 0x80000000) >>> 25;
        style.recycle();
        // Keeps primaryColor's RGB and replaces its alpha.
        return (alpha << 24) | (primaryColor & 0xffffff);
    }
}
