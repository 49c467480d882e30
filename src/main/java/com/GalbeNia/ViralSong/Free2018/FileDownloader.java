/*
 * Downloads are queued through IntentService, which runs onHandleIntent for one request at a time
 * on its worker thread. Each download writes a ".part" file beside the target and renames it into
 * place only after the whole body was read, so the target never holds a partial download. Cancels
 * skip the queue: onStartCommand records a cancel time for the URI on the calling thread, and the
 * worker checks it before starting and after each read. Every broadcast carries all extras of its
 * request, so receivers can match it to the request.
 */
package com.GalbeNia.ViralSong.Free2018;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time. Each request's broadcasts echo its extras:
 * DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), then one of DOWNLOADED, CANCELLED or ERROR
 * (ERROR_MESSAGE). A CANCEL cancels the URI's requests made before its TIMESTAMP.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.GalbeNia.ViralSong.Free2018.extra.";
    private static final String BROADCAST = "com.GalbeNia.ViralSong.Free2018.FileDownloader.broadcast.";

    // Cancel time by URI
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is noted at once, so it reaches the download that is running
        if ("com.GalbeNia.ViralSong.Free2018.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // A newer cancel replaces the older time for the URI and is never removed, so later
            // requests of that URI with an older or equal timestamp are cancelled too.
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0));
        }
        // The cancel intent still enters the queue, where onHandleIntent ignores it because it has
        // an action.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // Only requests without an action are downloads.
        if (request.getAction() != null) {
            return;
        }
        String from = request.getStringExtra(EXTRA + "FROM_URI");
        File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        // An existing target counts as downloaded unless OVERWRITE is set.
        if (file.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            send(new Intent(BROADCAST + "DOWNLOADED"), request);
            return;
        }
        if (isCancelled(request)) {
            send(new Intent(BROADCAST + "CANCELLED"), request);
            return;
        }
        send(new Intent(BROADCAST + "DOWNLOADING"), request);
        File part = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        String error;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            connection.setRequestProperty("Accept", request.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            // getContentType opens the connection, so the Accept header has to be set before this
            // call.
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = connection.getResponseCode() + " " + connection.getResponseMessage();
            }
            else if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                error = type;
            }
            else {
                // An unknown length, reported as -1, is sent as a total of 0.
                long total = Math.max(0, connection.getContentLengthLong());
                long done = 0;
                long reported = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[16384];
                    // The loop ends when read returns -1 at the end of the stream.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        if (isCancelled(request)) {
                            // The stream is closed before the part file is deleted.
                            out.close();
                            part.delete();
                            send(new Intent(BROADCAST + "CANCELLED"), request);
                            return;
                        }
                        out.write(buffer, 0, n);
                        done += n;
                        // PROGRESS goes out after each further 64 KiB or more, for example at
                        // 65536 and then 131072 bytes; a smaller tail is only reported by
                        // DOWNLOADED.
                        if (done - reported >= 65536) {
                            reported = done;
                            send(new Intent(BROADCAST + "PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", done)
                                    .putExtra(EXTRA + "TOTAL_BYTES", total), request);
                        }
                    }
                }
                // The old target, present here only when OVERWRITE is set, is removed before the
                // part file is renamed into place.
                file.delete();
                if (part.renameTo(file)) {
                    send(new Intent(BROADCAST + "DOWNLOADED"), request);
                    return;
                }
                // A failed rename reports the target path as the error.
                error = file.getPath();
            }
        }
        catch (IOException e) {
            error = e.toString();
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Every error path removes the part file before sending the ERROR broadcast.
        part.delete();
        send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.download_error, from, error)), request);
    }

    private boolean isCancelled(Intent request) {
        Long time = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
        // Example: a cancel at timestamp 100 stops requests stamped 100 or earlier, but one
        // stamped 101 still downloads; a missing timestamp counts as 0.
        return time != null && request.getLongExtra(EXTRA + "TIMESTAMP", 0) <= time;
    }

    private void send(Intent broadcast, Intent request) {
        // The request extras are merged into the broadcast, so keys such as PROGRESS_BYTES sit
        // beside the request's own keys.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast.putExtras(request));
    }
}
