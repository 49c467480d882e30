/*
 * Base for detail screens that page through one channel's items. onCreate reads the extras sent by
 * the list screen and builds the pager and adapter through subclass hooks. It then starts loader
 * 1, whose cursor fills the adapter and moves the pager to the start position. The options menu
 * combines a subclass resource with a share item that sends the current page's title and link.
 */
package com.GalbeNia.ViralSong.Free2018;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

public abstract class RSSContentActivity extends AndromoActivity implements LoaderManager.LoaderCallbacks<Cursor>, ViewPager.OnPageChangeListener {
	protected abstract ViewPager createViewPager();
	protected abstract CursorPagerAdapter createPagerAdapter();
	protected abstract int getOptionsMenuRes();

	String activityTitle = "";
	boolean openLinkInApp = false;
	int pageIndex = -1;

	protected ViewPager pager;
	protected CursorPagerAdapter adapter;
	/**
	 * Stays 0 without extras; -1 when extras exist but lack CHANNELID.
	 */
	private long channelId = 0;
	/**
	 * Tracks the page to show after each load; onPageSelected keeps it current.
	 */
	private int startPosition = -1;
	private boolean suppressAdMob;
	private boolean suppressAds;
	private Intent upIntent;
	private boolean onlyShowFeedItems = false;

	@Override
	protected String getActivityTitleForAnalytics() {
		return activityTitle;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	public void onClick(View view) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			startPosition = extras.getInt("POSITION", 0 );
			channelId = extras.getLong("CHANNELID", -1);
			// getString returns null when the key is absent, which the check below replaces with
			// an empty title.
			activityTitle =	extras.getString("FEED_LIST_ACTIVITY_TITLE");
			openLinkInApp = extras.getBoolean("OPEN_LINK_IN_APP", false);
			suppressAdMob = extras.getBoolean("SUPPRESS_ADMOB", false);
			suppressAds = extras.getBoolean("SUPPRESS_ADS", false);
			upIntent = extras.getParcelable("UP_INTENT");
			onlyShowFeedItems = extras.getBoolean("ONLY_SHOW_ITEMS_IN_FEED", false);
		}

		if (activityTitle == null) {
			activityTitle = "";
		}

		setToolbarTitle(activityTitle);

		// createViewPager must return the pager, since it is used at once below.
		pager = createViewPager();

		// Keeps two pages on each side of the current one alive.
		pager.setOffscreenPageLimit(2);
		adapter = createPagerAdapter();
		pager.setAdapter(adapter);
		// Registering the listener lets onPageSelected record the page, so reloads keep it.
		pager.setOnPageChangeListener(this);

		// ID 1 must match the case in onLoadFinished, or the cursor is never shown.
		getSupportLoaderManager().initLoader(1, null, this);

		if (!suppressAds) {
			AdHelper.loadAds(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT, suppressAdMob);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// set the columns to retrieve
		String[] projection = new String[] {"_id", "title", "summary", "description", "content", "link",
				"media_link", "pubdate", "_data", "thumb"};

		String channelIdString = Long.toString(channelId);
        String whereClause = "channel_id = ?";
        String[] whereArgs = new String[] {channelIdString};

        // Applies the same last_update filter as the list screen, so the position passed from
        // there selects the same item here.
        if (onlyShowFeedItems) {
            SharedPreferences prefs = this.getSharedPreferences("com.GalbeNia.ViralSong.Free2018.RssRefreshDates", MODE_PRIVATE);
            String lastRefreshDateString = null;
            if (prefs != null) {
                lastRefreshDateString = prefs.getString(channelIdString, null);
            }
            if (lastRefreshDateString != null) {
                whereClause = whereClause + " AND last_update >= ?";

                whereArgs = new String[]{channelIdString, lastRefreshDateString};
            }
        }

		return new CursorLoader(this,
                RssContract.Items.CONTENT_URI,
                projection,
                whereClause,
                whereArgs,
                null); // no related sort order
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		switch (loader.getId()) {
		case 1:
			if (adapter != null ) {
				adapter.swapCursor(data);
			}

			if (pager != null) {
				// Jumps to startPosition without animation on every load. A selected page becomes
				// the start position, so a reload keeps the user's page.
				pager.setCurrentItem(startPosition, false);
			}
			break;
		default:
			return;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(getOptionsMenuRes(), menu);

		// The share item is added in code after inflating, so it appears in whichever menu the
		// subclass chose.
		MenuItem item = menu.add(
				Menu.NONE,             // Group
				R.id.share,    // Id
				Menu.NONE,              // Order
				R.string.options_menu_share);  // Title

		if (item != null) {
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			item.setIcon(R.drawable.ic_share_black_24dp);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if ( itemId == android.R.id.home) {
			// An up intent from the list screen takes priority over the default home behaviour.
			if (upIntent != null) {
				ActivityLauncher.startActivity(this, upIntent);
				return true;
			}
			// Without an up intent, the base screen handles home.
			return super.onOptionsItemSelected(item);
		}
		else if ( itemId != R.id.share) {
			return super.onOptionsItemSelected(item);
		}

		int curItem = pager.getCurrentItem();
		Intent shareIntent = null;

		Cursor cur = adapter.getCursor();
		// Nothing is shared when there is no cursor or it is empty, but the click is still
		// reported as handled.
		if (curItem >= 0) {
			if (cur != null) {
				if (cur.getCount() > 0) {
					cur.moveToPosition(curItem);
					String title = cur.getString(cur.getColumnIndexOrThrow("title"));
					String link = cur.getString(cur.getColumnIndexOrThrow("link"));

					shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");

					// Example: title "Hello" and link "L" give "Hello: L"; an empty title gives
					// just "L".
					if (!title.equals("")) {
						title = title + ": ";
					}

					shareIntent.putExtra(Intent.EXTRA_TEXT, title + link);
				}
			}
		}

		if (shareIntent != null) {
			// Unlike the list screen, this share starts the send intent directly without a
			// chooser.
			startActivity(shareIntent);
		}
		return true;
	}

	/**
	 * Returns the first non-empty value among content, description and summary, else an empty
	 * string. Example: content empty, description null and summary "S" gives "S".
	 */
	protected static String extractContent(Cursor cur) {
		String content = cur.getString(cur.getColumnIndexOrThrow("content"));
		if (content == null || content.equals("")) {
			content = cur.getString(cur.getColumnIndexOrThrow("description"));
		}
		if (content == null || content.equals("")) {
			content = cur.getString(cur.getColumnIndexOrThrow("summary"));
			if (content == null) {
				content = "";
			}
		}

		return content;
	}

	@Override
	public final void onPageSelected(int position) {
		startPosition = position;
	}

	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public final void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		if (!suppressAds) {
			AdHelper.loadAds(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT, suppressAdMob);
		}
	}
}
