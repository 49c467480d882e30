/*
 * Feed list screen configured entirely through RSSActivityBase overrides: layout, options menu,
 * feed URL string resource, detail activity, up intent and analytics labels.
 */
package com.GalbeNia.ViralSong.Free2018;

import android.content.Intent;
import android.view.Menu;

/** The news feed list; items open in RSSClassicContentActivity, their links in the app. */
public class Rss90737 extends RSSActivityBase {
	@Override
	protected void setContentView() {
		setContentView(R.layout.rss_90737_main);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.rss_list_options_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected Class<?> getDetailClass() {
		return RSSClassicContentActivity.class;
	}

	// back to this list as it was
	@Override
	protected Intent getUpIntent() {
		// CLEAR_TOP with SINGLE_TOP reuses the list instance already in the task and finishes the
		// activities above it, instead of starting a second copy.
		return new Intent(this, Rss90737.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	}

	@Override
	protected boolean isMediaSupported() {
		return false;
	}

	@Override
	protected int getLinkAction() {
		// The value is one more than DETAIL_IN_APP's ordinal, so reordering LinkAction's constants
		// changes it.
		return LinkAction.DETAIL_IN_APP.ordinal() + 1;
	}

	@Override
	protected String getFeedUrl() {
		return getString(R.string.rss_90737_feed_url);
	}

	@Override
	protected String getAnalyticsType() {
		return "RSS";
	}

	@Override
	protected String getAnalyticsTitle() {
		return getString(R.string.Rss90737_activity_title);
	}

	@Override
	protected void onRefreshStarting() {
	}

	@Override
	protected void onRefreshFinished() {
	}
}
