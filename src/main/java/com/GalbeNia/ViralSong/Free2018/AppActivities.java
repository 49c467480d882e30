/*
 * Looks up a screen in the dashboard's two parallel arrays of class names and titles, so an index
 * found by class name also selects the title.
 */
package com.GalbeNia.ViralSong.Free2018;

import android.app.Activity;
import android.content.Context;

import java.util.Arrays;

/** The app's screens as the dashboard lists them (activity_000_classes / activity_000_titles). */
public final class AppActivities {
	/** -1 when the dashboard does not list this activity. */
	public static int getActivityIndex(Activity activity) {
		return Arrays.asList(activity.getResources().getStringArray(R.array.activity_000_classes)).indexOf(activity.getClass().getName());
	}

	public static String getActivityTitle(Context context, int index) {
		String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
		// Any index outside the array, including the -1 for an unlisted activity, gives null.
		return index >= 0 && index < titles.length ? titles[index] : null;
	}
}
