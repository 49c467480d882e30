/*
 * Both URIs share one authority; RssProvider takes the first path segment, channels or items, as
 * the SQLite table name.
 */
package com.GalbeNia.ViralSong.Free2018;

import android.net.Uri;

/** Content URIs of the feed store kept by RssProvider. */
public final class RssContract {
	static final String AUTHORITY = "com.GalbeNia.ViralSong.Free2018.rss";

	public static final class Channels {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/channels");
	}

	public static final class Items {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/items");
	}
}
