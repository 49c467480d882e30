/*
 * Runs a request in the background that resolves "/7.html" against the stream URL's server, reads
 * at most about 64 KB of the page and returns ListenerStats.parse of its text. onPostExecute then
 * hands the stats to the callback. Any I/O failure, including a timeout or an error status raised
 * by getInputStream, yields ListenerStats.none() in place of parsed stats.
 */
package com.GalbeNia.ViralSong.Free2018;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Fetches the listener statistics of a live stream from the status page "/7.html" of its server. */
public class StreamInfoTask extends LoaderTask<String, ListenerStats> {
    public interface Callback {
        void onStreamInfo(ListenerStats stats);
    }

    private final Callback callback;

    public StreamInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected ListenerStats doInBackground(String... streamUrls) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUrls[0]), "/7.html").openConnection();
            // The server answers with the stream itself unless the client looks like a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // 15 seconds for connecting and 15 seconds for each read.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // The cap is checked before each write, so the page can pass 65536 bytes by up to
                // one 4096-byte buffer before the loop stops.
                for (int n; (n = in.read(buffer)) > 0 && page.size() < 65536; ) {
                    page.write(buffer, 0, n);
                }
                return ListenerStats.parse(page.toString("UTF-8"));
            }
            finally {
                in.close();
                connection.disconnect();
            }
        }
        catch (IOException e) {
            return ListenerStats.none();
        }
    }

    @Override
    protected void onPostExecute(ListenerStats stats) {
        callback.onStreamInfo(stats);
    }
}
