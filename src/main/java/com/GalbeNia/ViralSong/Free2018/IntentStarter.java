/*
 * Opens an activity of this app by class name, passing the title as EXTRA_TITLE for the opened
 * screen to read.
 */
package com.GalbeNia.ViralSong.Free2018;

import android.app.Activity;
import android.content.Intent;

/** Starts a screen of the app by its class name, handing on its title. */
public class IntentStarter {
	public static void start(Activity activity, String className, String title)
	{
		Intent intent = new Intent().setClassName(activity, className);
		intent.putExtra(Intent.EXTRA_TITLE, title);
		activity.startActivity(intent);
	}
}
