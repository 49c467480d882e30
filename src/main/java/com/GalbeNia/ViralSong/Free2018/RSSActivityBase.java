/*
 * Shows one feed's item list and keeps it fresh by starting RssService. onCreate and onResume
 * register a receiver for feed-start broadcasts and call refreshFeed(false). refreshFeed asks the
 * provider for a channel row for the feed URL and checks whether five minutes have passed since
 * its last_update. If so, it registers a response receiver and starts the service. When the
 * finished broadcast for this feed arrives, the response receiver hides the indicator, unregisters
 * itself and stamps last_update. onPause unregisters both receivers and stops the service, and
 * item clicks hand the channel and position to a detail screen or the browser.
 */
package com.GalbeNia.ViralSong.Free2018;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

public abstract class RSSActivityBase extends AndromoRecyclerActivity implements LoaderManager.LoaderCallbacks<Cursor>, ListListeners.ItemClickListener,
		ListListeners.ItemShareListener {

	/**
	 * onItemClick indexes values() with getLinkAction() - 1, so subclasses return 1 for
	 * DETAIL_EXTERNAL, 2 for DETAIL_IN_APP and 3 for BROWSER. Reordering the constants changes
	 * that mapping.
	 */
	public enum LinkAction { DETAIL_EXTERNAL,
							 DETAIL_IN_APP,
							 BROWSER }

	/**
	 * Set from getFeedUrl() in onCreate. Both receivers compare broadcast URLs with it to ignore
	 * other feeds.
	 */
	private String feedUrl;

    /**
     * -1 means not yet looked up; onCreate resolves it once, and onItemClick uses it to pass this
     * screen's title to the detail screen.
     */
    int activityIndex = -1;

	/**
	 * Non-null exactly while registered; registerStartReceiver and onPause use null as the flag so
	 * the receiver is never registered or unregistered twice.
	 */
	private RSSStartReceiver startReceiver;
	/**
	 * Non-null while a refresh is in flight, which makes refreshFeed do nothing; it is cleared
	 * when the finished broadcast arrives, when no refresh was needed, or in onPause.
	 */
	private RSSResponseReceiver responseReceiver;

	/**
	 * Set when a refresh starts before the options menu exists, so onCreateOptionsMenu can show
	 * the spinner late.
	 */
	private boolean refreshPending;
	private MenuItem refreshItem;

	/**
	 * Stays -1 until refreshFeed reads back the channel row; the loader query, the service intent,
	 * the last_update writes and the detail intent all use it.
	 */
	private long channelId = -1;

	protected abstract Class <?> getDetailClass();
	protected abstract Intent getUpIntent();
	protected abstract boolean isMediaSupported();
	protected abstract int getLinkAction();
	protected abstract String getFeedUrl();
	protected abstract String getAnalyticsType();
	protected abstract String getAnalyticsTitle();
	protected abstract void onRefreshStarting();
	protected abstract void onRefreshFinished();

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getAnalyticsTitle();
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return getAnalyticsType();
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Turns the spinner on when another component announces that this feed's download has begun;
	 * broadcasts for other URLs are ignored.
	 */
	public class RSSStartReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String url = intent.getStringExtra("URL");

			if (url != null && url.equals(feedUrl)) {
				showRefreshIndicator();
			}
		}
	}

	public class RSSResponseReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String url = intent.getStringExtra("URL");
			// STARTING true marks progress; only a false or missing value means the download has
			// ended.
			boolean starting = intent.getBooleanExtra("STARTING", false);

			if (intent.getAction().equals("com.GalbeNia.ViralSong.Free2018.intent.action.FEED_STARTING")) {
				showRefreshIndicator();
			}
			else if (url != null && url.equals(feedUrl)) {
				if (!starting){
					// Unregistering clears responseReceiver, so a later refreshFeed call may start
					// a new download.
					hideRefreshIndicator();
					unregisterResponseReceiver();

					// Stamping the finish time restarts the five-minute window that refreshFeed
					// checks.
					String currentDateTime = RssDateUtils.getCurrentDateTime();

                    // update the last update date
                    ContentResolver cr = getContentResolver();
                    ContentValues values = new ContentValues();
                    values.put("last_update", currentDateTime);
                    cr.update(RssContract.Channels.CONTENT_URI, values, "_id=?",
                             new String[]{channelId + ""}  );
                }
				else {
					showRefreshIndicator();
				}

			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // feedUrl must be set before the receivers and refreshFeed run, since both compare against
        // or send it.
        feedUrl = getFeedUrl();

        if (activityIndex == -1) {
            activityIndex = AppActivities.getActivityIndex(this);
        }

		registerStartReceiver();

		// Runs before initLoader so channelId is already read from the channel row when
		// onCreateLoader builds its selection.
		refreshFeed(false);

        // With no feed URL there is nothing to list; refreshFeed has already returned without work
        // for the same reason.
        if (feedUrl != null && !feedUrl.equals("")) {
            getSupportLoaderManager().initLoader(1, null, this);
        }

		AdHelper.loadAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Receivers are dropped while paused, so broadcasts sent then are missed; onResume
		// re-registers and calls refreshFeed again.
		if (startReceiver != null) {
			unregisterReceiver(startReceiver);
			startReceiver = null;
		}
		unregisterResponseReceiver();
		hideRefreshIndicator();
		// Stopping the service ends any download started by refreshFeed, so a refresh in progress
		// is abandoned until the next resume.
		stopService(new Intent(this, RssService.class));
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerStartReceiver();
		// Also runs right after onCreate; if onCreate already started a refresh, responseReceiver
		// is set and this call does nothing.
		refreshFeed(false);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private void registerStartReceiver() {
		if (startReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.GalbeNia.ViralSong.Free2018.intent.action.FEED_STARTING");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			startReceiver = new RSSStartReceiver();
			registerReceiver(startReceiver, intentFilter);
		}
	}

    /**
     * force true skips the age check and always starts a download; this is how the menu refresh
     * works. The whole method does nothing while a download is in flight or the feed URL is empty.
     */
    public final void refreshFeed(boolean force) {
        if ((responseReceiver == null) && (feedUrl != null && !feedUrl.equals("")) ) {
            ContentResolver cr = getContentResolver();
            boolean refreshNeeded = false;

            ContentValues values = new ContentValues();
            values.put("title", feedUrl);
            values.put("link", feedUrl);
            // The provider returns the channel row's URI, and the ID at its end becomes channelId
            // once the row can be read back.
            Uri channelUri = cr.insert(RssContract.Channels.CONTENT_URI, values);

            String currentDateTime = RssDateUtils.getCurrentDateTime();

            Cursor channelCursor = cr.query(channelUri, null, null, null, null);

            if (channelCursor != null) {
                if (channelCursor.moveToFirst()) {
                    channelId = ContentUris.parseId(channelUri);
                    if (force) {
                        refreshNeeded = true;
                    } else {
                        // A missing, empty or unparsable last_update always leads to a refresh.
                        String lastUpdate = channelCursor.getString(channelCursor.getColumnIndexOrThrow("last_update"));

                        if (lastUpdate != null && !lastUpdate.equals("")) {
                            Date lastUpdateDate = RssDateUtils.parseDate(lastUpdate);

                            if (lastUpdateDate != null) {
                                Calendar refreshCalendar = Calendar.getInstance();
                                refreshCalendar.setTime(lastUpdateDate);
                                // Example: last update 10:00 gives a refresh time of 10:05. At
                                // 10:04 or exactly 10:05 compareTo is not negative, so nothing
                                // happens; at 10:06 a refresh starts.
                                refreshCalendar.add(Calendar.MINUTE, 5);
                                Date refreshDateTime = refreshCalendar.getTime();

                                // Now is round-tripped through the same string helpers that write
                                // last_update, so both sides of the comparison come from the same
                                // format.
                                Date currentDateTimeDate = RssDateUtils.parseDate(currentDateTime);

                                if ((refreshDateTime != null) && (currentDateTimeDate != null)) {
                                    refreshNeeded = refreshDateTime.compareTo(currentDateTimeDate) < 0;
                                }
                                else { // something wrong with date, refresh
                                    refreshNeeded = true;
                                }
                            }
                            else {
                                // something wrong with date, refresh
                                refreshNeeded = true;
                            }
                        }
                        else {
                            // no date, refresh
                            refreshNeeded = true;
                        }
                    }
                }

                channelCursor.close();
            }

            if (refreshNeeded) {
                // onRefreshStarting runs only for automatic refreshes, not for one started from
                // the menu.
                if (!force) {
                    onRefreshStarting();
                }
                // The receiver is registered before the service starts so the finished broadcast
                // cannot arrive unheard; its presence also blocks overlapping refreshes.
                IntentFilter intentFilter = new IntentFilter("com.GalbeNia.ViralSong.Free2018.intent.action.FEED_PROCESSED");
                intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
                responseReceiver = new RSSResponseReceiver();
                registerReceiver(responseReceiver, intentFilter);

                // reset the last update date
                ContentValues rvalues = new ContentValues();
                // Clearing the date means that if the finished broadcast never arrives, for
                // example because onPause stopped the service, the next refreshFeed sees no date
                // and refreshes again.
                rvalues.put("last_update", "");
                cr.update(RssContract.Channels.CONTENT_URI, rvalues, "_id=?",
                          new String[]{channelId + ""});

                Intent intent = new Intent(this, RssService.class);
                intent.putExtra("URL", feedUrl);
                intent.putExtra("CHANNEL_ID", channelId);
                intent.putExtra("MEDIA_SUPPORT", isMediaSupported());
                intent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", false);
                startService(intent);
            }
            else {
                unregisterResponseReceiver();
            }
        }
    }

	protected final void unregisterResponseReceiver() {
		if (responseReceiver != null) {
			unregisterReceiver(responseReceiver);
			responseReceiver = null;
		}
	}

	@Override
	public final void onItemClick(Cursor cur, int position) {
		// A negative position is ignored.
		if (position >= 0) {
			Intent intent = null;

			String link = cur.getString(cur.getColumnIndexOrThrow("link"));

			switch (LinkAction.values()[getLinkAction() - 1]) {
				case BROWSER:
					try {
						BrowserLauncher.openUrl(this, link);
					} catch (ActivityNotFoundException ex) {
						Toast.makeText(this,
								R.string.error_loading_url,
								Toast.LENGTH_SHORT).show();
					}
					break;
				case DETAIL_IN_APP:
					intent = new Intent(this, getDetailClass());
					// CLEAR_TOP reuses an existing detail screen in the task instead of stacking
					// another one.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("OPEN_LINK_IN_APP", true);
					break;
				case DETAIL_EXTERNAL:
					intent = new Intent(this, getDetailClass());
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("OPEN_LINK_IN_APP", false);
					break;
				default:
					break;

			}

			// Only the BROWSER case leaves intent null, so it opens no detail screen.
			if (intent != null) {
				// These keys are read by RSSContentActivity.onCreate. ONLY_SHOW_ITEMS_IN_FEED true
				// makes its query use the same last_update filter, projection and unsorted order
				// as this list, so position points at the same row there.
				intent.putExtra("POSITION", position);
				intent.putExtra("CHANNELID", channelId);
                intent.putExtra("FEED_LIST_ACTIVITY_TITLE", AppActivities.getActivityTitle(this, this.activityIndex));
				intent.putExtra("SUPPRESS_ADMOB", false);
				intent.putExtra("SUPPRESS_ADS", false);
				intent.putExtra("UP_INTENT", getUpIntent());
				intent.putExtra("ONLY_SHOW_ITEMS_IN_FEED", true);
				intent.putExtra("ThemeResourceId", R.style.ActivityTheme_Rss90737);

				try {
					ActivityLauncher.startActivity(this, intent);
				} catch (ActivityNotFoundException ex) {
					// do nothing
				}
			}
		}
	}

	@Override
	public final void onItemShare(Cursor cur, int position) {
		if (position >= 0) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			String link = cur.getString(cur.getColumnIndexOrThrow("link"));
			String title = cur.getString(cur.getColumnIndexOrThrow("title"));
			if (!title.equals("")) {
				// Example: title "Hello" and link "L" share "Hello: L"; an empty title shares just
				// "L".
				link = title + ": " + link;
			}
			intent.putExtra(Intent.EXTRA_TEXT, link);

			startActivity(Intent.createChooser(intent, getString(R.string.share_using )));
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// set the columns to retrieve
		String[] projection = new String[] {"_id", "title", "summary", "description", "content", "link",
				"media_link", "pubdate", "_data", "thumb"};

		// Uses channelId as it is when the loader is created, which is after onCreate's
		// refreshFeed call.
		String channelIdString = Long.toString(channelId);

        // The preferences map a channel ID string to a refresh date; when one exists, only items
        // whose last_update is on or after it are listed.
        SharedPreferences prefs = this.getSharedPreferences("com.GalbeNia.ViralSong.Free2018.RssRefreshDates", MODE_PRIVATE);
        String lastRefreshDateString = null;
        if (prefs!= null) {
            lastRefreshDateString = prefs.getString(channelIdString, null);
        }
        String whereClause = "channel_id = ?";
        String[] whereArgs = new String[] {channelIdString};
        if (lastRefreshDateString != null) {
            whereClause = whereClause + " AND last_update >= ?";

            whereArgs = new String[] {channelIdString, lastRefreshDateString};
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
                // Only loader 1 exists here, matching the ID used in onCreate.
                swapCursor(data);
				break;
			default:
				return;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		swapCursor(null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Stays null if the inflated menu has no refresh item; the indicator methods then do
		// nothing to the menu.
		refreshItem = menu.findItem(R.id.refresh);

		// Replays a spinner request made before the menu existed.
		if (refreshPending) {
			showRefreshIndicator();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if ( itemId == R.id.refresh ) {
			refreshFeed(true);
			return true;
		}
		else {
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * The spinner is the refresh item's action view; without a menu the request is deferred
	 * through refreshPending.
	 */
	protected final void showRefreshIndicator() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.rss_refresh_progress);
			refreshPending = false;
		}
		else {
			// menu not created yet, show the indicator once it is
			refreshPending = true;
		}
	}

	protected final void hideRefreshIndicator() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		// Runs whether or not a menu exists, including on every onPause.
		onRefreshFinished();

		refreshPending = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the content ads again after the deferred ad load.
		AdHelper.loadAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
}
