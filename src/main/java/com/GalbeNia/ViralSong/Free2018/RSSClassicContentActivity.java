/*
 * Concrete detail screen that pages through a feed's items in a WebViewPager. Each cursor row
 * becomes an RSSContentFragment with its title, link, content and a publish date shown relative to
 * now. The options menu offers refresh only when the current item's link opens in the app.
 */
package com.GalbeNia.ViralSong.Free2018;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import java.util.Date;

public class
RSSClassicContentActivity extends RSSContentActivity {

	@Override
	protected final int getOptionsMenuRes() {
		// Stays empty when there is no cursor or pager yet, which selects the menu without
		// refresh.
		String link = "";

		Cursor cur = adapter.getCursor();
		if (cur != null) {
			if (pager != null) {
				// Points the cursor at the page on screen so its link decides which menu to show.
				cur.moveToPosition(pager.getCurrentItem());

				link = cur.getString(cur.getColumnIndexOrThrow("link"));
			}
		}
		if (openLinkInApp && !link.equals("")) {
			return R.menu.rss_content_options_menu;
		}
		else {
			return R.menu.rss_content_options_menu_no_refresh;
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "RSS Content";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	@Override
	protected boolean isParentReachable () {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.rss_details_main);
	}

	@Override
	protected final ViewPager createViewPager() {
		// The layout's pager view must be a WebViewPager, or this cast fails.
		return (WebViewPager) findViewById(R.id.pager);
	}

	@Override
	protected final CursorPagerAdapter createPagerAdapter() {
		return new ClassicContentPagerAdapter(this, getSupportFragmentManager());
	}

	public final class ClassicContentPagerAdapter extends CursorPagerAdapter {
		public ClassicContentPagerAdapter(Context context, FragmentManager fm) {
			super(context, fm);
		}

		@Override
		public final Fragment createFragment(Cursor cur) {
			String title = cur.getString(cur.getColumnIndexOrThrow("title"));
			String link = cur.getString(cur.getColumnIndexOrThrow("link"));
			// Falls back from content to description to summary; see extractContent.
			String content = extractContent(cur);
			String date = "";

			String pubdate = cur.getString(cur.getColumnIndexOrThrow("pubdate"));

			// The date stays empty when pubdate is missing or cannot be parsed; otherwise it is
			// formatted relative to the moment the fragment is built.
			if (pubdate != null && !pubdate.equals("")) {
				Date parsedDate = RssDateUtils.parseDate(pubdate);
				Date current = new Date();

				if (parsedDate != null) {
					date = RssDateUtils.formatRelative(parsedDate, current);
				}
			}

			return RSSContentFragment.newInstance(title, link, content, date, openLinkInApp);
		}
	}

}
