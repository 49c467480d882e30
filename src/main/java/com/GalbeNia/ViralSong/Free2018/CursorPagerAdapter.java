/*
 * Builds a pager over a cursor: the page count follows the cursor, each fragment is built from the
 * cursor moved to its row, and swapCursor rebuilds all pages.
 */
package com.GalbeNia.ViralSong.Free2018;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/** One page per cursor row; createFragment gets the cursor moved to the page's row. */
public abstract class CursorPagerAdapter extends FragmentStatePagerAdapter {
	private Cursor cursor;

	public CursorPagerAdapter(Context context, FragmentManager fm) {
		super(fm);
	}

	public abstract Fragment createFragment(Cursor cur);

	@Override
	public Fragment getItem(int position) {
		// One cursor is shared by every page, so createFragment must read the row before
		// returning, because building the next page moves the cursor.
		cursor.moveToPosition(position);
		return createFragment(cursor);
	}

	@Override
	public int getCount() {
		return cursor == null ? 0 : cursor.getCount();
	}

	// New rows rebuild every page.
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	public void swapCursor(Cursor cur) {
		cursor = cur;
		// The old cursor is not closed here; closing it stays with the caller.
		notifyDataSetChanged();
	}

	public Cursor getCursor() {
		return cursor;
	}
}
