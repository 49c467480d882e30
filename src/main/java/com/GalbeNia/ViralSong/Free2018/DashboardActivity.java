/*
 * Sets up a dashboard grid: subclasses supply the adapter, the column limits, the spacing and the
 * ad switch, and onCreate sizes the grid to the screen width before attaching the adapter. The
 * content view must already contain the recycler, and the ad container as well when ads show.
 */
package com.GalbeNia.ViralSong.Free2018;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A grid of cards, one per screen: as many columns as fit the minimum span size, up to the
 * layout's column count, with the decoration size as spacing around each card.
 */
public abstract class DashboardActivity extends AndromoActivity {

	protected abstract DashboardAdapter createAdapter();

	protected abstract int getLayoutColumns();

	protected abstract float getLayoutMinSpanSize();

	protected abstract float getDecorationSize();

	protected abstract boolean getShowAdsOnDashboard();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		float density = getResources().getDisplayMetrics().density;
		int widthDp = getResources().getConfiguration().screenWidthDp;
		// Example: a 411 dp screen with a 150 dp minimum span fits 2 columns, a limit of 3 keeps
		// 2, and a screen under 150 dp still gets 1.
		int columns = Math.max(1, Math.min(getLayoutColumns(), (int)(widthDp / getLayoutMinSpanSize())));
		// Converted from dp to pixels once; each card gets this space on all four sides, so the
		// gap between two cards is twice as wide.
		final int spacing = Math.round(getDecorationSize() * density);
		RecyclerView recycler = (RecyclerView)findViewById(R.id.recycler);
		recycler.setLayoutManager(new GridLayoutManager(this, columns));
		recycler.addItemDecoration(new RecyclerView.ItemDecoration() {
			@Override
			public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
			{
				outRect.set(spacing, spacing, spacing, spacing);
			}
		});
		recycler.setAdapter(createAdapter());
		if(getShowAdsOnDashboard())
			AdHelper.loadAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
}
