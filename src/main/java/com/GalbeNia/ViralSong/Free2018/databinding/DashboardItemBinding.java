/*
 * Inflates the dashboard item layout and looks up its image and title views once, keeping them in
 * final fields. The private constructor makes inflate the only way to build one. The layout's root
 * must be a CardView, and the two ids must name an ImageView and a TextView, or the casts throw
 * ClassCastException.
 */
package com.GalbeNia.ViralSong.Free2018.databinding;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.GalbeNia.ViralSong.Free2018.R;

/** Binding of res/layout/dashboard_item.xml. */
public class DashboardItemBinding extends ViewDataBinding {
	public final CardView itemRoot;
	public final ImageView itemImage;
	public final TextView itemTitle;

	private DashboardItemBinding(CardView root)
	{
		super(root);
		itemRoot = root;
		// findViewById returns null when the id is absent from the layout, and the field then
		// stays null.
		itemImage = (ImageView)root.findViewById(R.id.item_image);
		itemTitle = (TextView)root.findViewById(R.id.item_title);
	}

	public static DashboardItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent)
	{
		return new DashboardItemBinding((CardView)inflater.inflate(R.layout.dashboard_item, parent, attachToParent));
	}
}
