/*
 * Shows one feed item from the arguments that newInstance packs: title and date as text, the link
 * as a tappable label, and the HTML content rendered in the web view. With openLinkInApp set, a
 * tap on the link loads it in that same view; otherwise the link goes to BrowserLauncher. The
 * refresh option reloads the web view.
 */
package com.GalbeNia.ViralSong.Free2018;

import android.content.ActivityNotFoundException;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

/** One feed item: title, relative date, link and its HTML content in an ExtendedWebView. */
public class RSSContentFragment extends Fragment {
	private ExtendedWebView webView;

	/**
	 * The keys written here are the ones onCreateView reads; the fragment must be created through
	 * this method, because getArguments is otherwise null.
	 */
	public static Fragment newInstance(String title, String link, String content, String date, boolean openLinkInApp) {
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("link", link);
		args.putString("content", content);
		args.putString("date", date);
		args.putBoolean("openLinkInApp", openLinkInApp);
		Fragment fragment = new RSSContentFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final Bundle args = getArguments();
		final String link = args.getString("link");
		View view = inflater.inflate(R.layout.rss_content_fragment, container, false);
		((TextView) view.findViewById(R.id.rss_title)).setText(args.getString("title"));
		((TextView) view.findViewById(R.id.rss_date)).setText(args.getString("date"));
		TextView linkView = (TextView) view.findViewById(R.id.rss_link);
		linkView.setText(link);
		webView = (ExtendedWebView) view.findViewById(R.id.rss_content);
		if (args.getBoolean("openLinkInApp")) {
			// links followed in the page stay in this view
			webView.setWebViewClient(new WebViewClient());
		}
		// The item link serves as the base URL, so relative image and link URLs inside the content
		// resolve against the item's page.
		webView.loadDataWithBaseURL(link, args.getString("content"), "text/html", "utf-8", null);
		linkView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (args.getBoolean("openLinkInApp")) {
					webView.loadUrl(link);
					return;
				}
				try {
					BrowserLauncher.openUrl(getActivity(), link);
				} catch (ActivityNotFoundException ex) {
					// When no activity can handle the link, a short toast is shown in place of a
					// crash.
					Toast.makeText(getActivity(), R.string.error_loading_url, Toast.LENGTH_SHORT).show();
				}
			}
		});
		// Without this call the fragment is not offered menu item selections, so
		// onOptionsItemSelected would never see refresh.
		setHasOptionsMenu(true);
		return view;
	}

	// The refresh item of rss_content_options_menu reloads this page.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.refresh) {
			webView.reload();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
