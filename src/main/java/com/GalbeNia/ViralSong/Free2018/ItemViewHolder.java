/*
 * Keeps an item's data binding with its root view, so the adapter can fill the same card again
 * when it is reused.
 */
package com.GalbeNia.ViralSong.Free2018;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;

/** Holds the binding of one dashboard item. */
public class ItemViewHolder extends RecyclerView.ViewHolder {
	public final ViewDataBinding binding;

	public ItemViewHolder(ViewDataBinding binding)
	{
		super(binding.getRoot());
		this.binding = binding;
	}
}
