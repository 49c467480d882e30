/*
 * Dashboard screen that hands fixed layout, decoration, analytics and toolbar settings to its
 * superclass through overridden getters, and opens the activity chosen from its item grid. A click
 * arrives through the holder overload, which forwards the adapter position, item id and binding to
 * the four-argument onItemClick. That method reads the class-name and title arrays at the same
 * index, starts the target through IntentStarter, and then resets NavigationState. When
 * supportsTransitions is set, it first gives the card, image and title views transition names that
 * carry the item id, and picks names that match the target's app bar layout. The item binding
 * helper sits in a static field that every instance shares, and is created on first use.
 */
package com.GalbeNia.ViralSong.Free2018;

import android.content.Context;
import android.content.Intent;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.GalbeNia.ViralSong.Free2018.databinding.DashboardItemBinding;

import java.util.ArrayList;
import java.util.List;

public class Dashboard_000 extends DashboardActivity implements ItemBindingProvider, OnItemClickListener{

	private static final boolean rootDashboard = true;
    private static DashboardItemBindingUtils itemBindingUtils = null;
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();
    private boolean animated;
    private boolean enabled;

    public Dashboard_000()
	{
		animated = true;
		enabled = true;
	}

	public static Intent createIntent(Context context)
	{
		Intent intent = new Intent(context, Dashboard_000.class);
		// CLEAR_TOP means that if a dashboard is already in the task, the activities above it are
		// finished and that instance is reused, rather than a second dashboard being stacked.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	/**
	 * Walks the tree depth-first, detaching each background drawable's callback and emptying each
	 * ViewGroup; a null view returns at once.
	 */
	private void unbindDrawables(View view)
	{
		int i;
		if(view != null)
		{
			if(view.getBackground() != null)
				view.getBackground().setCallback(null);
		} else
		{
			return;
		}
		if(!(view instanceof ViewGroup)) {
            return;
        }
		// The index walks the children by position until it reaches getChildCount, recursing into
		// each child.
		i = 0;
		ViewGroup viewgroup;
		do
		{
			viewgroup = (ViewGroup)view;
			if(i >= viewgroup.getChildCount())
				break;
			
			unbindDrawables(viewgroup.getChildAt(i));
			i++;
		} while(true);
		// Children are removed only after the loop, so the indices used by getChildAt stay valid
		// while recursing.
		viewgroup.removeAllViews();
	}

	protected DashboardAdapter createAdapter()
	{
		// This activity is passed in both as the item binding provider and as the click listener.
		return new DashboardAdapter(this, this, "16:9");
	}

	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Dashboard_000_activity_title);
	}

	protected String getActivityTypeForAnalytics()
	{
		return "Dashboard";
	}

	protected int getBackgroundImageDrawableId()
	{
		return 0;
	}

	protected boolean getBackgroundImageEnabled()
	{
		return false;
	}

	public DashboardItemBinding getBinding(ViewDataBinding binding)
	{
		// Class.cast returns null for null and throws ClassCastException for any other binding
		// type.
		return DashboardItemBinding.class.cast(binding);
	}

	public String[] getClassNamesArray(Context context)
	{
		// Reads through the given context's resources, while getParentClassNamesArray reads the
		// same array through this activity.
		return context.getResources().getStringArray(R.array.activity_000_classes);
	}

	protected float getDecorationSize()
	{
		return 4F;
	}

	protected int getDecorationType()
	{
		return 1;
	}

	protected boolean getHandleCustomWindowColor()
	{
		return true;
	}

	public Class<DashboardItemBinding> getItemBindingClass()
	{
		return DashboardItemBinding.class;
	}

	public ItemBindingUtils getItemBindingUtils()
	{
		// Created on the first call and then reused by all instances, since the field is static.
		if(itemBindingUtils == null) {
            itemBindingUtils = new DashboardItemBindingUtils();
        }
		return itemBindingUtils;
	}

	protected int getLayoutColumns()
	{
		return 4;
	}

	protected boolean getLayoutMatchNaturalSpanSize()
	{
		return true;
	}

	protected float getLayoutMaxSpanSize()
	{
		return 0F;
	}

	protected int getLayoutMaxSpansLandscape()
	{
		return 5;
	}

	protected int getLayoutMaxSpansPortrait()
	{
		return 4;
	}

	protected float getLayoutMinSpanSize()
	{
		return 180F;
	}

	protected int getLayoutMinSpans()
	{
		return 4;
	}

	protected int getLayoutStyle()
	{
		return 0;
	}

	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	protected boolean getShowAdsOnDashboard()
	{
		return true;
	}

	protected boolean isDetailActivity()
	{
		return false;
	}

	protected boolean isHiddenActivity()
	{
		return false;
	}

	protected boolean isParentReachable()
	{
		// rootDashboard is true, so this is always false and short-circuiting means themeChecker
		// is never consulted.
		return !isRootDashboard() && themeChecker.hasTheme(this, "material");
	}

	protected boolean isRootDashboard()
	{
		return rootDashboard;
	}

	protected boolean isShareActionEnabled()
	{
		return true;
	}

	protected boolean isToolbarEnabled()
	{
		return true;
	}

	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		setToolbarTitle(R.string.Dashboard_000_activity_title);
	}

	public void onItemClick(View view, int position, long id, ViewDataBinding binding)
	{
		// Both arrays are indexed by the same position, so titles needs at least as many entries
		// as classNames or titles[position] throws.
		String titles[] = getResources().getStringArray(R.array.activity_000_titles);
		String classNames[] = getResources().getStringArray(R.array.activity_000_classes);
		if(position < classNames.length)
		{
			if(supportsTransitions)
			{
				// App bar layout used by the activity that is about to be opened
				int appBarLayout = ThemeAttrs.getResourceId(ThemeAttrs.getActivityTheme(this, classNames[position]), R.attr.app_bar_layout);
				boolean withoutImage = true;
				boolean collapsing;
				// Target layout to flags: collapsing without image gives collapsing and no image;
				// collapsing with image gives collapsing with image; standard without image gives
				// neither; any other id counts as standard with an image.
				switch(appBarLayout)
				{
				case R.layout.collapsing_app_bar_no_image: 
					collapsing = true;
					break;

				case R.layout.collapsing_app_bar_with_image: 
					collapsing = true;
					withoutImage = false;
					break;

				case R.layout.standard_app_bar_no_image: 
					collapsing = false;
					break;

				default:
					collapsing = false;
					withoutImage = false;
					break;
				}
				// Assumes the clicked item was bound with DashboardItemBinding, or the cast
				// throws.
				DashboardItemBinding itemBinding = (DashboardItemBinding)binding;
				CardView cardview = itemBinding.itemRoot;
				if(cardview != null)
					ViewCompat.setTransitionName(cardview, "item_root_" + id);
				ImageView imageview = itemBinding.itemImage;
				if(imageview != null)
					ViewCompat.setTransitionName(imageview, "item_image_" + id);
				View statusBarBackground = findViewById(android.R.id.statusBarBackground);
				View navigationBarBackground = findViewById(android.R.id.navigationBarBackground);
				List pairs = new ArrayList(8);
				if(imageview != null)
				{
					String imageTransitionName;
					// A ColorDrawable placeholder, or a target without an image, maps the image to
					// "app_bar_layout" instead of "activity_image".
					if(!(imageview.getDrawable() instanceof ColorDrawable) && !withoutImage)
						imageTransitionName = "activity_image";
					else
						imageTransitionName = "app_bar_layout";
					pairs.add(android.support.v4.util.Pair.create(imageview, imageTransitionName));
				}
				TextView textview = itemBinding.itemTitle;
				if(textview != null)
				{
					ViewCompat.setTransitionName(textview, "item_title_" + id);
					String titleTransitionName;
					// The title pairs with the collapsing toolbar only when the target app bar
					// collapses.
					if(collapsing)
						titleTransitionName = "collapsing_toolbar";
					else
						titleTransitionName = "toolbar";
					pairs.add(android.support.v4.util.Pair.create(textview, titleTransitionName));
				}
				pairs.add(android.support.v4.util.Pair.create(statusBarBackground, "android:status:background"));
				pairs.add(android.support.v4.util.Pair.create(navigationBarBackground, "android:navigation:background"));
				pairs.add(android.support.v4.util.Pair.create(toolbar, "toolbar"));
				android.support.v4.util.Pair pairArray[] = new android.support.v4.util.Pair[pairs.size()];
				pairs.toArray(pairArray);
				IntentStarter.start(this, classNames[position], titles[position]);
			} else
			{
				IntentStarter.start(this, classNames[position], titles[position]);
			}
			// Navigation state is reset only after a launch, that is, only when the position is in
			// range.
			NavigationState.active = false;
			NavigationState.counter = 0;
		}
	}

	public void onItemClick(View view, ItemViewHolder holder)
	{
		// Unpacks the holder so both click paths share one implementation.
		onItemClick(view, holder.getAdapterPosition(), holder.getItemId(), holder.binding);
	}

	protected void setContentView()
	{
		setContentView(R.layout.material_dashboard_vertical_main);
	}

}
