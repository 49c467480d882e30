/*
 * Exercises the RSS section end to end. The Rss90737 list starts RssService, and the test runs it
 * on the test thread; the service fetches through LoopbackServer, stores items through the content
 * provider, and the list shows them. Because rows load on loader threads, checks poll with until.
 * Further tests cover the five-minute refresh gap, reuse of a known channel row, failed feeds,
 * Atom entries and date parsing. Each test stops the server after it runs.
 */
package com.GalbeNia.ViralSong.Free2018;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class RssTest {
    private static final String FEED = "/rss/feed.xml";
    private final Application app = RuntimeEnvironment.getApplication();
    private final LoopbackServer server = new LoopbackServer();

    @After
    public void stopServer() {
        server.stop();
    }

    private static String rfc822(long millis) {
        // The Z field writes the zone offset, so the parsed instant does not depend on the JVM's
        // zone.
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        return f.format(new Date(millis));
    }

    /**
     * Item i links to /(i+1) and is dated (i+2) hours before now: "One" 2 hours, "Two" 3 hours,
     * "Three" 4 hours. The description sits in CDATA, so its HTML passes through unescaped.
     */
    private static byte[] rss(String... titles) {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>News</title><link>http://example.com/</link>");
        long now = System.currentTimeMillis();
        for (int i = 0; i < titles.length; i++) {
            b.append("<item><title>").append(titles[i]).append("</title><link>http://example.com/").append(i + 1)
                    .append("</link><description><![CDATA[<p>Body ").append(titles[i]).append("</p>]]></description><pubDate>")
                    .append(rfc822(now - (i + 2) * 3600_000L)).append("</pubDate></item>");
        }
        return b.append("</channel></rss>").toString().getBytes();
    }

    private static void idle() {
        // idleFor also moves the clock ahead 100 ms, so delayed posts run as well.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Idles the main looper until done holds; loaders load on their own threads. */
    private static void until(BooleanSupplier done) throws InterruptedException {
        // Runs up to 500 rounds, about 5 s. Idling comes first so posted results appear; the sleep
        // then gives loader threads time.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Runs the next service the app started, as the platform would. */
    private Intent runService() {
        // Throws if no service was started, and asserts that the next one is RssService before
        // running it synchronously.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(RssService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(RssService.class, intent).create().get().onHandleIntent(intent);
        return intent;
    }

    private static String rowTitle(RecyclerView list, int i) {
        RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(i);
        // A row not yet laid out gives null, so shows returns false and until keeps polling.
        return h == null ? null : ((TextView) h.itemView.findViewById(R.id.title)).getText().toString();
    }

    private static boolean shows(RecyclerView list, String... titles) {
        // The count is checked first, so an extra or a missing row fails even if the shown titles
        // match.
        if (list.getAdapter().getItemCount() != titles.length) return false;
        for (int i = 0; i < titles.length; i++) if (!titles[i].equals(rowTitle(list, i))) return false;
        return true;
    }

    @Test
    public void listRefreshShareAndDetail() throws Exception {
        server.serve(FEED, "application/rss+xml", rss("One", "Two", "Three")).start();
        Intent open = new Intent().setClassName(app, "com.GalbeNia.ViralSong.Free2018.Rss90737").putExtra(Intent.EXTRA_TITLE, "News");
        ActivityController<Rss90737> controller = Robolectric.buildActivity(Rss90737.class, open).setup();
        Rss90737 list = controller.get();
        RecyclerView rows = list.findViewById(R.id.list);
        assertEquals("http://example.com/rss/feed.xml", runService().getStringExtra("URL"));
        until(() -> shows(rows, "One", "Two", "Three"));

        MenuItem refresh = list.toolbar.getMenu().findItem(R.id.refresh);
        assertNull(refresh.getActionView());
        assertTrue(shadowOf(list).clickMenuItem(R.id.refresh));
        runService();
        boolean spinnerShown = false;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Tasks run one at a time so the spinner action view, set while the refresh runs and
        // cleared when it ends, is seen between them; a full idle would run both steps and miss
        // it.
        while (!looper.isIdle()) {
            looper.runOneTask();
            spinnerShown |= refresh.getActionView() != null;
        }
        assertTrue(spinnerShown);
        assertNull(refresh.getActionView());

        // The share button of row 0 starts a chooser that wraps a send intent whose text is
        // "title: link".
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("One: http://example.com/1", share.getStringExtra(Intent.EXTRA_TEXT));

        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent detailIntent = shadowOf(list).getNextStartedActivity();
        assertEquals(RSSClassicContentActivity.class.getName(), detailIntent.getComponent().getClassName());
        RSSClassicContentActivity detail = Robolectric.buildActivity(RSSClassicContentActivity.class, detailIntent).setup().get();
        // The detail pager opens on the clicked row's position, 1. page is null until that
        // fragment has created its view.
        until(() -> detail.pager.getCurrentItem() == 1 && page(detail) != null);
        View page = page(detail);
        assertEquals("Two", ((TextView) page.findViewById(R.id.rss_title)).getText().toString());
        // "3 hours ago" because rss dated the second item three hours before now.
        assertEquals("3 hours ago", ((TextView) page.findViewById(R.id.rss_date)).getText().toString());
        assertEquals("<p>Body Two</p>", shadowOf((android.webkit.WebView) page.findViewById(R.id.rss_content)).getLastLoadDataWithBaseURL().data);

        detail.pager.beginFakeDrag();
        // Dragging left by 60% of the width settles on the next page, 2.
        detail.pager.fakeDragBy(-detail.pager.getWidth() * 0.6f);
        detail.pager.endFakeDrag();
        until(() -> detail.pager.getCurrentItem() == 2 && page(detail) != null);
        assertEquals("Three", ((TextView) page(detail).findViewById(R.id.rss_title)).getText().toString());
        assertTrue(shadowOf(detail).clickMenuItem(R.id.share));
        assertEquals("Three: http://example.com/3", shadowOf(detail).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Up without an up intent leaves through the base screen and shares nothing
        detailIntent.removeExtra("UP_INTENT");
        // The same detail intent, minus UP_INTENT.
        RSSClassicContentActivity noUp = Robolectric.buildActivity(RSSClassicContentActivity.class, detailIntent).setup().get();
        until(() -> noUp.pager.getCurrentItem() == 1 && page(noUp) != null);
        shadowOf(noUp).clickMenuItem(android.R.id.home);
        assertNull(shadowOf(noUp).getNextStartedActivity());
        assertTrue(noUp.isFinishing());

        // The proxy properties still point at the closed port, so this refresh fails. The spinner
        // must still end, and the rows stay as stored.
        server.stop();
        shadowOf(list).clickMenuItem(R.id.refresh);
        runService();
        idle();
        assertNull(refresh.getActionView());
        until(() -> shows(rows, "One", "Two", "Three"));
    }

    private static View page(RSSClassicContentActivity detail) {
        // Returns the fragment for the current position; its view is null until the fragment has
        // been created.
        Fragment f = (Fragment) detail.adapter.instantiateItem(detail.pager, detail.pager.getCurrentItem());
        return f.getView();
    }

    private Uri insertChannel(String url) {
        ContentValues v = new ContentValues();
        // The URL serves as both title and link.
        v.put("title", url);
        v.put("link", url);
        return app.getContentResolver().insert(RssContract.Channels.CONTENT_URI, v);
    }

    private void stamp(Uri channel, int minutesAgo) {
        // Writes last_update as UTC "yyyy-MM-dd HH:mm:ss", one of the forms parseDate accepts. The
        // row is selected by _id, taken from the URI's last segment.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        ContentValues v = new ContentValues();
        v.put("last_update", f.format(new Date(System.currentTimeMillis() - minutesAgo * 60_000L)));
        app.getContentResolver().update(RssContract.Channels.CONTENT_URI, v, "_id=?", new String[] {channel.getLastPathSegment()});
    }

    @Test
    public void listRefreshesOnlyFiveMinutesAfterTheLast() {
        Uri channel = insertChannel("http://example.com/rss/feed.xml");
        // At 4 minutes old the list starts no service on setup. At 6 minutes a resume starts one
        // for this channel, so the gap lies between the two.
        stamp(channel, 4);
        ActivityController<Rss90737> controller = Robolectric.buildActivity(Rss90737.class).setup();
        assertNull(shadowOf(app).getNextStartedService());
        stamp(channel, 6);
        controller.pause().resume();
        // getLongExtra defaults to 0, so a missing CHANNEL_ID fails the comparison.
        assertEquals(Long.parseLong(channel.getLastPathSegment()), shadowOf(app).getNextStartedService().getLongExtra("CHANNEL_ID", 0));
    }

    @Test
    public void insertingAKnownChannelReturnsItsRow() {
        Uri channel = insertChannel("http://example.com/a.xml");
        stamp(channel, 1);
        // Inserting a URL already stored returns the existing row's URI, even after its
        // last_update changed. A new URL gets a new row, which gives the two rows counted below.
        assertEquals(channel, insertChannel("http://example.com/a.xml"));
        assertNotEquals(channel, insertChannel("http://example.com/b.xml"));
        try (Cursor c = app.getContentResolver().query(channel, null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            // The reused row keeps a last_update that parses.
            assertNotNull(RssDateUtils.parseDate(c.getString(c.getColumnIndexOrThrow("last_update"))));
        }
        try (Cursor c = app.getContentResolver().query(RssContract.Channels.CONTENT_URI, null, null, null, null)) {
            assertEquals(2, c.getCount());
        }
    }

    private int itemCount() {
        try (Cursor c = app.getContentResolver().query(RssContract.Items.CONTENT_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    /**
     * Runs RssService directly for url and channelId and returns the last broadcast sent.
     * getBroadcastIntents keeps every broadcast so far, so the newest one is last.
     */
    private Intent fetch(String url, long channelId) {
        Intent intent = new Intent(app, RssService.class).putExtra("URL", url).putExtra("CHANNEL_ID", channelId);
        Robolectric.buildService(RssService.class, intent).create().get().onHandleIntent(intent);
        java.util.List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void aFeedThatFailsKeepsTheStoredItemsAndEndsTheRefresh() throws Exception {
        // bad.xml is truncated XML; missing.xml is never served, so it answers 404.
        server.serve(FEED, "application/rss+xml", rss("One")).serve("/rss/bad.xml", "text/xml", "<rss><channel><item><title>x".getBytes()).start();
        fetch("http://example.com" + FEED, 7);
        // A successful fetch records its refresh time in these preferences, under the channel id
        // "7".
        String refreshed = app.getSharedPreferences("com.GalbeNia.ViralSong.Free2018.RssRefreshDates", 0).getString("7", null);
        assertNotNull(refreshed);
        assertEquals(1, itemCount());
        for (String url : new String[] {"http://example.com/rss/missing.xml", "http://example.com/rss/bad.xml"}) {
            Intent end = fetch(url, 7);
            assertEquals("com.GalbeNia.ViralSong.Free2018.intent.action.FEED_PROCESSED", end.getAction());
            assertEquals(url, end.getStringExtra("URL"));
            // The default is true, so a missing STARTING extra also fails; false marks the end of
            // a fetch.
            assertFalse(end.getBooleanExtra("STARTING", true));
            // A failed fetch changes neither the stored refresh time nor the one stored item.
            assertEquals(refreshed, app.getSharedPreferences("com.GalbeNia.ViralSong.Free2018.RssRefreshDates", 0).getString("7", null));
            assertEquals(1, itemCount());
        }
    }

    @Test
    public void atomEntriesAreStored() throws Exception {
        // The entry has an enclosure link and a plain link. Its content is HTML escaped as text,
        // which is read back unescaped as "<b>C</b>".
        server.serve("/atom.xml", "application/atom+xml", ("<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>T</title><link href=\"http://example.com/\"/>"
                + "<entry><title>A</title><link rel=\"enclosure\" href=\"http://example.com/a.mp3\"/><link href=\"http://example.com/a\"/>"
                + "<updated>2024-01-02T10:00:00Z</updated><summary>S</summary><content type=\"html\">&lt;b&gt;C&lt;/b&gt;</content></entry></feed>").getBytes()).start();
        fetch("http://example.com/atom.xml", 3);
        try (Cursor c = app.getContentResolver().query(RssContract.Items.CONTENT_URI, null, "channel_id = ?", new String[] {"3"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("A", c.getString(c.getColumnIndexOrThrow("title")));
            // The plain link is stored, not the enclosure.
            assertEquals("http://example.com/a", c.getString(c.getColumnIndexOrThrow("link")));
            assertEquals("S", c.getString(c.getColumnIndexOrThrow("summary")));
            assertEquals("<b>C</b>", RSSContentActivity.extractContent(c));
            // pubdate is stored in a form that parses back to the entry's updated instant.
            assertEquals(new Date(1704189600000L), RssDateUtils.parseDate(c.getString(c.getColumnIndexOrThrow("pubdate"))));
        }
    }

    @Test
    public void datesParseAndReadRelative() {
        Date d = new Date(1704189600000L); // 2024-01-02 10:00 UTC
        // The forms are: RFC 822 with GMT; a one-digit day with a +0100 offset, where 11:00 is
        // 10:00 UTC; ISO with Z; ISO with milliseconds and +02:00; and a plain space-separated
        // time read as UTC.
        for (String s : new String[] {"Tue, 02 Jan 2024 10:00:00 GMT", "Tue, 2 Jan 2024 11:00:00 +0100", "2024-01-02T10:00:00Z",
                "2024-01-02T12:00:00.000+02:00", "2024-01-02 10:00:00"}) {
            // The input string is the message, so a failure names the form that did not parse.
            assertEquals(s, d, RssDateUtils.parseDate(s));
        }
        assertNull(RssDateUtils.parseDate("yesterday"));
        // Trailing text is rejected, so the whole string must match a form.
        assertNull(RssDateUtils.parseDate("2024-01-02 10:00:00 and more"));
        long now = System.currentTimeMillis();
        // getCurrentDateTime must parse back to within 2 s of now.
        assertTrue(Math.abs(RssDateUtils.parseDate(RssDateUtils.getCurrentDateTime()).getTime() - now) < 2000);
        assertEquals("2 hours ago", RssDateUtils.formatRelative(new Date(now - 2 * 3600_000L), new Date(now)));
        assertEquals("5 minutes ago", RssDateUtils.formatRelative(new Date(now - 5 * 60_000L), new Date(now)));
        // Future dates read as "In N days".
        assertEquals("In 3 days", RssDateUtils.formatRelative(new Date(now + 3 * 86400_000L), new Date(now)));
    }
}
