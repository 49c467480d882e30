/*
 * Feeds the dashboard grid. The item count comes from the provider's class names, each card is
 * inflated through the provider's binding utils, and binding pairs the title and image at the same
 * position. Clicks go to the context when it implements OnItemClickListener.
 */
package com.GalbeNia.ViralSong.Free2018;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** One card per screen of activity_000_classes, titled from activity_000_titles. */
public class DashboardAdapter extends RecyclerView.Adapter<ItemViewHolder> {
	private final Context context;
	private final ItemBindingProvider provider;

	/** The card images are drawn at the given aspect ratio ("W:H") already. */
	public DashboardAdapter(Context context, ItemBindingProvider provider, String aspectRatio)
	{
		this.context = context;
		this.provider = provider;
		// Each id is the position itself, as getItemId returns.
		setHasStableIds(true);
	}

	@Override
	public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		final ItemViewHolder holder = new ItemViewHolder(provider.getItemBindingUtils().inflate(LayoutInflater.from(parent.getContext()), parent));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view)
			{
				// Clicks are dropped unless the context is an OnItemClickListener; the holder is
				// passed, so the receiver reads the card's current position.
				if(context instanceof OnItemClickListener)
					((OnItemClickListener)context).onItemClick(view, holder);
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(ItemViewHolder holder, int position)
	{
		String titles[] = context.getResources().getStringArray(R.array.activity_000_titles);
		TypedArray images = context.getResources().obtainTypedArray(R.array.activity_000_images);
		// The title and image arrays must be at least as long as the class names array, or binding
		// a later position goes past their end.
		provider.getItemBindingUtils().bind(provider.getBinding(holder.binding), titles[position], images.getDrawable(position));
		// The typed array is recycled after each bind, so it is obtained again for every card.
		images.recycle();
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public int getItemCount()
	{
		return provider.getClassNamesArray(context).length;
	}
}
