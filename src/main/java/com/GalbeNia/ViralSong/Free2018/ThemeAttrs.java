package com.GalbeNia.ViralSong.Free2018;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/** Reads values from themes. */
public class ThemeAttrs {
    /** A context themed as the named activity is in the manifest (the app theme when it has none). */
    public static Context getActivityTheme(Context context, String className) {
        int theme = 0;
        try {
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
}
