/*
 * Pairs inflating and binding, so an adapter can build and fill an item layout without knowing its
 * binding class.
 */
package com.GalbeNia.ViralSong.Free2018;

import android.databinding.ViewDataBinding;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;

/** Inflates and fills the binding of one dashboard item. */
public interface ItemBindingUtils {
	ViewDataBinding inflate(LayoutInflater inflater, ViewGroup parent);

	void bind(ViewDataBinding binding, String title, Drawable image);
}
