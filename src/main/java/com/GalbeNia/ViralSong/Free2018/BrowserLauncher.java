/*
 * Opens a URL in whichever app handles viewing it, starting it from the given context.
 */
package com.GalbeNia.ViralSong.Free2018;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class BrowserLauncher {
	/** Throws ActivityNotFoundException when no app can view the URL. */
	public static void openUrl(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
