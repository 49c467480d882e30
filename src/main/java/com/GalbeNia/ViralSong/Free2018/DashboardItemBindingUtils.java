/*
 * Inflates the dashboard card without attaching it to the parent, and fills the card's title text
 * and image.
 */
package com.GalbeNia.ViralSong.Free2018;

import android.databinding.ViewDataBinding;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.GalbeNia.ViralSong.Free2018.databinding.DashboardItemBinding;

/** Fills a dashboard card: its title and image. */
public class DashboardItemBindingUtils implements ItemBindingUtils {
	public ViewDataBinding inflate(LayoutInflater inflater, ViewGroup parent)
	{
		return DashboardItemBinding.inflate(inflater, parent, false);
	}

	public void bind(ViewDataBinding binding, String title, Drawable image)
	{
		// The cast needs a binding made by inflate here; any other binding type throws
		// ClassCastException.
		DashboardItemBinding item = (DashboardItemBinding)binding;
		item.itemTitle.setText(title);
		item.itemImage.setImageDrawable(image);
	}
}
