/*
 * IntentService worker that downloads one feed per intent, parses it completely into column
 * values, and then writes them through RssProvider. Each item is matched on channel and link: an
 * update that touches no row falls back to an insert, so repeated refreshes update rows instead of
 * duplicating them. Parsing finishes before any write, so a feed that fails to download or parse
 * changes no stored item.
 */
package com.GalbeNia.ViralSong.Free2018;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the feed at "URL" (RSS 2.0 or Atom) and stores its items for "CHANNEL_ID", each stamped
 * with this refresh's time, which also goes to the RssRefreshDates preference. Broadcasts
 * FEED_STARTING, then FEED_PROCESSED with STARTING false whether or not the fetch worked.
 */
public class RssService extends IntentService {
	// element name -> Items column; the first one found in an item wins
	private static final String[][] COLUMNS = {{"title", "title"}, {"link", "link"}, {"description", "description"},
			{"summary", "summary"}, {"content:encoded", "content"}, {"content", "content"}, {"pubDate", "pubdate"},
			{"published", "pubdate"}, {"updated", "pubdate"}, {"dc:date", "pubdate"}};

	public RssService() {
		super("RssService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String url = intent.getStringExtra("URL");
		long channelId = intent.getLongExtra("CHANNEL_ID", -1);
		sendBroadcast(new Intent("com.GalbeNia.ViralSong.Free2018.intent.action.FEED_STARTING").putExtra("URL", url));
		try {
			List<ContentValues> items;
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try (InputStream in = connection.getInputStream()) {
				items = parse(in);
			} finally {
				connection.disconnect();
			}
			String now = RssDateUtils.getCurrentDateTime();
			ContentResolver cr = getContentResolver();
			for (ContentValues item : items) {
				item.put("channel_id", channelId);
				item.put("last_update", now);
				// Items without a link keep the empty string from parse, so they all match one
				// row: the first is inserted and each later one overwrites it.
				if (cr.update(RssContract.Items.CONTENT_URI, item, "channel_id = ? AND link = ?",
						new String[] {Long.toString(channelId), item.getAsString("link")}) == 0) {
					cr.insert(RssContract.Items.CONTENT_URI, item);
				}
			}
			getSharedPreferences("com.GalbeNia.ViralSong.Free2018.RssRefreshDates", MODE_PRIVATE).edit()
					.putString(Long.toString(channelId), now).commit();
		} catch (IOException | XmlPullParserException e) {
			// the stored items stay as they are
		} finally {
			sendBroadcast(new Intent("com.GalbeNia.ViralSong.Free2018.intent.action.FEED_PROCESSED")
					.putExtra("URL", url).putExtra("STARTING", false));
		}
	}

	private static List<ContentValues> parse(InputStream in) throws IOException, XmlPullParserException {
		XmlPullParser p = Xml.newPullParser();
		p.setInput(in, null);
		List<ContentValues> items = new ArrayList<>();
		ContentValues item = null;
		for (int event = p.next(); event != XmlPullParser.END_DOCUMENT; event = p.next()) {
			// Namespace processing is off by default, so prefixed names such as content:encoded
			// and dc:date arrive as written, which COLUMNS relies on.
			String name = p.getName();
			if (event == XmlPullParser.END_TAG && (name.equals("item") || name.equals("entry"))) {
				item = null;
			} else if (event != XmlPullParser.START_TAG) {
				continue;
			} else if (name.equals("item") || name.equals("entry")) {
				// Title and link start as empty strings so that both columns always exist and a
				// later element can still fill them.
				item = new ContentValues();
				item.put("title", "");
				item.put("link", "");
				items.add(item);
			} else if (item != null && name.equals("link") && p.getAttributeValue(null, "href") != null) {
				// Atom: <link href="..."/>, the page itself unless rel says otherwise
				String rel = p.getAttributeValue(null, "rel");
				// Links with another rel, such as enclosure, are skipped; a later alternate link
				// replaces an earlier one.
				if (rel == null || rel.equals("alternate")) {
					item.put("link", p.getAttributeValue(null, "href"));
				}
			} else if (item != null) {
				// Only reached inside an item or entry; channel-level elements, such as the feed's
				// own title, are skipped by the item null check.
				for (String[] column : COLUMNS) {
					if (name.equals(column[0])) {
						// text consumes input up to this element's END_TAG, so the main loop
						// resumes after the element and never sees its end.
						String text = text(p);
						// The first non-empty value wins, so an Atom entry with published and then
						// updated keeps published as its pubdate.
						if (!item.containsKey(column[1]) || item.getAsString(column[1]).equals("")) {
							item.put(column[1], text);
						}
						break;
					}
				}
			}
		}
		// the parser reports a cut-off document as ended
		if (p.getDepth() > 0) {
			throw new XmlPullParserException("The feed ends early");
		}
		return items;
	}

	// The text inside the current element, nested tags left out.
	private static String text(XmlPullParser p) throws IOException, XmlPullParserException {
		StringBuilder b = new StringBuilder();
		// This is the depth of the element being read; its END_TAG reports the same depth, while
		// nested end tags report more, so the loop stops only at this element's close.
		int depth = p.getDepth();
		for (int event = p.next(); event != XmlPullParser.END_DOCUMENT && (event != XmlPullParser.END_TAG || p.getDepth() > depth);
				event = p.next()) {
			// next reports CDATA sections as TEXT, so escaped HTML bodies are gathered too; the
			// text of nested elements is appended, and only their tags are dropped.
			if (event == XmlPullParser.TEXT) {
				b.append(p.getText());
			}
		}
		return b.toString().trim();
	}
}
