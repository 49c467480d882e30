/*
 * Starts the given intent from the given activity, with nothing added to the call.
 */
package com.GalbeNia.ViralSong.Free2018;

import android.app.Activity;
import android.content.Intent;

public final class ActivityLauncher {
	public static void startActivity(Activity activity, Intent intent) {
		activity.startActivity(intent);
	}
}
