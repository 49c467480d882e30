/*
 * Content provider over one SQLite file with a channels table and an items table, chosen by the
 * URI's first path segment. Queries register their URI for change notification, and insert, update
 * and delete notify it, so open cursors learn of writes. Channel links are UNIQUE and insert looks
 * the link up first; items have no such constraint, so RssService matches them by channel and link
 * itself.
 */
package com.GalbeNia.ViralSong.Free2018;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * SQLite store behind RssContract: content://AUTHORITY/channels[/id] and /items[/id]. Inserting a
 * channel whose link is already stored returns that row's URI and leaves the row as it is.
 */
public class RssProvider extends ContentProvider {
	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		// The database file is created, and onCreate run, on the first getReadableDatabase or
		// getWritableDatabase call, not here.
		helper = new SQLiteOpenHelper(getContext(), "rss.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, link TEXT UNIQUE, last_update TEXT)");
				db.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, summary TEXT, description TEXT, content TEXT, link TEXT, media_link TEXT, pubdate TEXT, _data TEXT, thumb TEXT, channel_id INTEGER, last_update TEXT)");
			}

			// Version 1 with an empty onUpgrade: raising the version would leave the old tables
			// untouched.
			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	private static String table(Uri uri) {
		return uri.getPathSegments().get(0);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// A URI ending in an id selects that row alone.
		if (uri.getPathSegments().size() > 1) {
			// The id segment replaces any selection the caller passed, so a URI ending in /7
			// returns row 7 whatever else was asked.
			selection = "_id = ?";
			selectionArgs = new String[] {uri.getLastPathSegment()};
		}
		// Rows come back in _id order unless a sort order is given.
		Cursor cur = helper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null,
				sortOrder == null ? "_id" : sortOrder);
		cur.setNotificationUri(getContext().getContentResolver(), uri);
		return cur;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = helper.getWritableDatabase();
		long id = -1;
		if (table(uri).equals("channels")) {
			Cursor cur = db.query("channels", new String[] {"_id"}, "link = ?", new String[] {values.getAsString("link")}, null, null, null);
			if (cur.moveToFirst()) {
				id = cur.getLong(0);
			}
			cur.close();
		}
		// New rows only: a matched channel returns its existing id and triggers no change
		// notification.
		if (id == -1) {
			id = db.insert(table(uri), null, values);
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Unlike query, update and delete apply no id segment; only the caller's selection limits
		// the rows, and observers are notified even when no row changed.
		int n = helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int n = helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
