/*
 * The callback receives both the tapped view and its ItemViewHolder.
 */
package com.GalbeNia.ViralSong.Free2018;

import android.view.View;

/** Receives taps on the items of a dashboard. */
public interface OnItemClickListener {
	void onItemClick(View view, ItemViewHolder holder);
}
