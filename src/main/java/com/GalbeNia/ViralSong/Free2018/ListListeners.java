/*
 * Callbacks for tapping a row and sharing a row, each given the list cursor and that row's
 * position.
 */
package com.GalbeNia.ViralSong.Free2018;

import android.database.Cursor;

/** Row callbacks of AndromoRecyclerActivity; the cursor is already at position. */
public interface ListListeners {
	interface ItemClickListener {
		void onItemClick(Cursor cur, int position);
	}

	interface ItemShareListener {
		void onItemShare(Cursor cur, int position);
	}
}
