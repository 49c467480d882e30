/*
 * Keeps an in-memory map of audio cache items keyed by source URI, and passes the long work to
 * other services: downloads go to FileDownloader, saving and loading go to AudioCacheSaver and
 * AudioCacheLoader, and some downloads go to AudioCacheUpdater. Inner receivers on a
 * LocalBroadcastManager take those services' result broadcasts, update item status and the
 * download bookkeeping, and send the results again under AudioCache actions. The service shares
 * its state through instance fields: currentFile names the cache file the map belongs to,
 * savingFile and loadingFile hold back duplicate jobs, and activeDownloads with pendingDownloads
 * decide when to leave the foreground. A static registry maps cache file names to maps, so save,
 * load and switch code can reach a map by name. Three millisecond timestamps decide whether the
 * map needs saving.
 */
package com.GalbeNia.ViralSong.Free2018;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The receivers are inner classes, so they read and write this service's fields directly. Each one
 * acts only after onCreate has registered it and stops at onDestroy. The service can be both bound
 * and started through onStartCommand actions.
 */
public class AudioCacheService extends Service implements CacheListener {

    /**
     * Turns FileDownloader broadcasts into item status changes, notification updates and
     * AudioCache broadcasts. A broadcast is handled only when its URI belongs to the current cache
     * file or already has a status in the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Determine whether the download was started for the current cache
            String cacheFilename = intent.getStringExtra("com.GalbeNia.ViralSong.Free2018.extra.AUDIO_CACHE_FILENAME");
            // This is true only when the broadcast names the file the map belongs to right now; a
            // missing extra gives false. If the current file has changed since the download began,
            // the hasStatus check below is the only way the broadcast can still be handled.
            boolean forCurrentFile = (cacheFilename != null && cacheFilename.equals(currentFile));

            if ("com.GalbeNia.ViralSong.Free2018.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.GalbeNia.ViralSong.Free2018.extra.FROM_URI");
                // Broadcasts with an empty URI are dropped. Adding the key to pendingDownloads
                // makes isPending true for it, so its later end broadcast counts against
                // activeDownloads even if download() did not start it.
                if (from != null && from.length() > 0 && (forCurrentFile || cacheMap.hasStatus(from))) {
                    String to = intent.getStringExtra("com.GalbeNia.ViralSong.Free2018.extra.TO_PATH");
                    cacheMap.setStatus(from, CacheItem.CacheState.DOWNLOADING);
                    addPending(from);
                    // Broadcast a DOWNLOADING for listeners
                    Intent downloading = new Intent();
                    // The service sends its own DOWNLOADING action with the same URI and path, so
                    // listeners only need to follow AudioCache actions.
                    downloading.setAction("com.GalbeNia.ViralSong.Free2018.AudioCache.broadcast.DOWNLOADING");
                    downloading.addCategory(Intent.CATEGORY_DEFAULT);
                    downloading.putExtra("com.GalbeNia.ViralSong.Free2018.extra.FROM_URI", from);
                    downloading.putExtra("com.GalbeNia.ViralSong.Free2018.extra.TO_PATH", to);
                    broadcaster.sendBroadcast(downloading);
                }
            }
            else if ("com.GalbeNia.ViralSong.Free2018.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("com.GalbeNia.ViralSong.Free2018.extra.FROM_URI");
                // The whole DOWNLOADED branch needs a non-empty URI. The update of the in-memory
                // map and the hand-off to the updater further down are separate checks, so both
                // can run for one broadcast.
                if (from != null && from.length() > 0) {
                    if (forCurrentFile || cacheMap.hasStatus(from)) {
                        String to = intent.getStringExtra("com.GalbeNia.ViralSong.Free2018.extra.TO_PATH");
                        // The flag is set here and cleared again by deleteCached, together with
                        // the status change that itemListener turns into a STATUS_CHANGE
                        // broadcast.
                        cacheMap.setFlag(from, true);
                        cacheMap.setStatus(from, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.GalbeNia.ViralSong.Free2018.extra.AUTOPLAY", false);
                        // The autoplay PendingIntent is fired only when the downloader passed both
                        // the flag and the intent. A cancelled PendingIntent is ignored, so the
                        // bookkeeping below still runs.
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.GalbeNia.ViralSong.Free2018.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // This must be read before the key is removed from pendingDownloads below,
                        // because isPending would return false afterwards and the counter would
                        // not go down.
                        boolean trackActive = (forCurrentFile || isPending(from));

                        // An empty set is replaced by null. isPending and addPending both handle
                        // null, so the next download creates a fresh set.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(from, to);

                        // If the active count reaches zero, stop the foreground state
                        if (trackActive) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // The download belongs to another cache file: have the updater record it there
                    if (!forCurrentFile) {
                        String to = intent.getStringExtra("com.GalbeNia.ViralSong.Free2018.extra.TO_PATH");
                        // The updater is started only when the broadcast names a cache file and a
                        // target path.
                        if (cacheFilename != null && cacheFilename.length() > 0 && to != null && to.length() > 0) {
                            Intent update = new Intent("com.GalbeNia.ViralSong.Free2018.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            // All of the downloader's extras are copied, including the autoplay
                            // ones. Then the cache file name, the KEY and the PATH are set
                            // explicitly.
                            update.putExtras(intent.getExtras());
                            update.putExtra("com.GalbeNia.ViralSong.Free2018.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            update.putExtra("com.GalbeNia.ViralSong.Free2018.extra.KEY", from);
                            update.putExtra("com.GalbeNia.ViralSong.Free2018.extra.PATH", to);
                            ContextCompat.startForegroundService(AudioCacheService.this, update);
                        }
                    }
                }
            }
            else if ("com.GalbeNia.ViralSong.Free2018.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("com.GalbeNia.ViralSong.Free2018.extra.FROM_URI");
                // Progress for URIs that are not tracked is ignored, so other downloads never
                // touch this notification.
                if (from != null && from.length() > 0 &&  (forCurrentFile || cacheMap.hasStatus(from))) {
                    long downloaded = intent.getLongExtra("com.GalbeNia.ViralSong.Free2018.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.GalbeNia.ViralSong.Free2018.extra.TOTAL_BYTES", 0);
                    String title = "";
                    String path = intent.getStringExtra("com.GalbeNia.ViralSong.Free2018.extra.TO_PATH");
                    // The text shows the file name only. Example: "/data/audio/song.mp3" gives
                    // "song.mp3", and a path with no separator is shown whole. A missing path
                    // leaves the text empty.
                    if (path != null) {
                        // Extract the filename from the path and display that
                        int lastSeparator = path.lastIndexOf('/');
                        if (lastSeparator < 0) {
                            lastSeparator = path.lastIndexOf('\\');
                        }
                        title = (lastSeparator < 0) ? path : path.substring(lastSeparator+1);
                    }

                    // The builder is shared with download(), which resets the text. Posting with
                    // the same id that startForeground used updates the foreground notification in
                    // place.
                    Notification notification = getNotificationBuilder()
                            .setContentText(title)
                            .setProgress ((int)total, (int)downloaded, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.GalbeNia.ViralSong.Free2018.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.GalbeNia.ViralSong.Free2018.extra.FROM_URI");

                // A cancellation only changes the status and the counters; no AudioCache broadcast
                // is sent for it.
                if (from != null && from.length() > 0 && (forCurrentFile || cacheMap.hasStatus(from))) {
                    cacheMap.setStatus(from, CacheItem.CacheState.CANCELLED);
                    // As in the DOWNLOADED branch, this is read before the key is removed from
                    // pendingDownloads.
                    boolean trackActive = (forCurrentFile || isPending(from));

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    // If the active count reaches zero, stop the foreground state
                    if (trackActive) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.GalbeNia.ViralSong.Free2018.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.GalbeNia.ViralSong.Free2018.extra.FROM_URI");
                if (from != null && from.length() > 0 && (forCurrentFile || cacheMap.hasStatus(from))) {
                    // The ERROR status is recorded before any broadcast, so a listener that reacts
                    // to the error already sees the new status.
                    cacheMap.setStatus(from, CacheItem.CacheState.ERROR);

                    String message = intent.getStringExtra("com.GalbeNia.ViralSong.Free2018.extra.ERROR_MESSAGE");
                    // A non-empty downloader message is sent in the FILE extra of the error
                    // broadcast. Without a message, broadcastError sends an empty FILE.
                    if (message != null && message.length() > 0) {
                        Intent failure = new Intent();
                        failure.setAction("com.GalbeNia.ViralSong.Free2018.AudioCache.broadcast.ERROR");
                        failure.addCategory(Intent.CATEGORY_DEFAULT);
                        failure.putExtra("com.GalbeNia.ViralSong.Free2018.extra.FILE", message);
                        broadcaster.sendBroadcast(failure);
                    }
                    else {
                        broadcastError();
                    }

                    // This follows the same order as the other end branches: read the pending
                    // state, remove the key, then lower the counter.
                    boolean trackActive = (forCurrentFile || isPending(from));

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // If the active count reaches zero, stop the foreground state
                    if (trackActive) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Ends the save job that startSave began. Results for any file other than savingFile are
     * ignored, so a save that was replaced by a save of another file cannot change the timestamps
     * or start a waiting load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Determine whether the save job was for the file being saved
            if ("com.GalbeNia.ViralSong.Free2018.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.GalbeNia.ViralSong.Free2018.extra.FILENAME");
                // A null name or a name that differs from savingFile ends handling at once.
                if (filename == null || !filename.equals(savingFile)) {
                    return;
                }
                // The save counts from when it started, so a status change made while it ran
                // still counts as unsaved for hasChanged().
                lastSaveTime = saveStartTime;
                broadcaster.sendBroadcast(new Intent().setAction(ACTION_SAVED).addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.GalbeNia.ViralSong.Free2018.extra.FILENAME", filename));
                // Clearing savingFile lets startSave accept another save of the same file.
                savingFile = "";
                // Start a load that was waiting for the save to finish
                if (pendingFile != null && pendingFile.length() > 0) {
                    startLoad(pendingFile);
                    pendingFile = "";
                }
            }
            else if("com.GalbeNia.ViralSong.Free2018.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.GalbeNia.ViralSong.Free2018.extra.FILENAME");
                if (filename == null || !filename.equals(savingFile)) {
                    return;
                }
                // lastSaveTime is not advanced on a cancelled save, so hasChanged keeps its
                // earlier answer and saveIfChanged will try again.
                broadcastCancelled(filename);
                savingFile = "";
                if (pendingFile != null && pendingFile.length() > 0) {
                    startLoad(pendingFile);
                    pendingFile = "";
                }
            }
            else if ("com.GalbeNia.ViralSong.Free2018.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.GalbeNia.ViralSong.Free2018.extra.FILENAME");
                if (filename == null || !filename.equals(savingFile)) {
                    return;
                }
                // A failed save sends a generic error with an empty FILE. Like a cancellation, it
                // leaves lastSaveTime unchanged.
                broadcastError();
                savingFile = "";
                if (pendingFile != null && pendingFile.length() > 0) {
                    startLoad(pendingFile);
                    pendingFile = "";
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        /**
         * Handles two kinds of load. Loads with MERGE_AND_DELETE come from prefetch and fold
         * another cache file into the current map. Plain loads come from startLoad and finish
         * switching to currentFile.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.GalbeNia.ViralSong.Free2018.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.GalbeNia.ViralSong.Free2018.extra.FILENAME");
                // A broadcast without a file name is dropped whatever its action.
                if (filename == null || filename.length() == 0) {
                    return;
                }

                boolean merge = intent.getBooleanExtra("com.GalbeNia.ViralSong.Free2018.extra.MERGE_AND_DELETE", false);

                if (merge) {
                    // Merge the loaded cache into the current one, then delete its file
                    boolean modified = false;
                    // A merge works only for a file other than the current one that has a map
                    // registered under its name. Otherwise nothing changes and no LOADED is sent.
                    if (filename.length() > 0 && !filename.equals(currentFile)) {
                        AudioCacheMap found = findCache(filename);

                        if (found != null) {
                            // The adopted map gets this service's listeners, so its deletions and
                            // status changes are reported like those of the old map.
                            found.deleteListener = deleteListener;
                            found.itemListener = itemListener;
                            // The entries of the current map are merged into the loaded map, which
                            // then becomes the current map.
                            if (found != cacheMap && cacheMap != null) {
                                found.mergeFrom(cacheMap);
                            }
                            cacheMap = found;

                            // The merged map is registered under the current file
                            registerCache(currentFile, cacheMap);
                            // The merged file is looked up in the app's private files directory
                            // and deleted in the background. The result of the delete is not used.
                            File file = getFileStreamPath(filename);
                            String path = file.getAbsolutePath();
                            if (file.exists()) {
                                new FileDeleteTask (new FileDeleteTask.FileDeleteListener() {
                                    @Override
                                    public void onResult (boolean success) {
                                    }
                                }).execute(path);
                            }
                            // Prevent the merged file from being prefetched again
                            AudioCacheService.markNotFound(AudioCacheService.this, filename);
                            modified = true;

                            if (filename != null && filename.length() > 0 && cacheRegistry != null) {
                                cacheRegistry.remove(filename);
                            }
                        }
                    }
                    // Stamping the change time makes hasChanged true, so the next saveIfChanged
                    // writes the merged entries to the current file.
                    if (modified) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                }
                else if (filename.equals(currentFile)) {
                    // switchCurrent with merge folds the entries gathered so far into the loaded
                    // map. If no map is registered yet, it would call startLoad, but loadingFile
                    // still equals this name, so no second load starts.
                    switchCurrent(filename, true);

                    if (filename.equals(pendingFile)) {
                        pendingFile = "";
                    }

                    // Stamping the change time marks the loaded and merged map as unsaved.
                    lastChangeTime = System.currentTimeMillis();

                    broadcastLoaded(filename);
                    // loadingFile is cleared only at the end, which keeps the switchCurrent call
                    // above from starting a load again.
                    loadingFile = "";
                }
            }
            else if("com.GalbeNia.ViralSong.Free2018.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.GalbeNia.ViralSong.Free2018.extra.FILENAME");
                // Only the load held in loadingFile is reported as cancelled; a cancelled prefetch
                // sends nothing.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            else if("com.GalbeNia.ViralSong.Free2018.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.GalbeNia.ViralSong.Free2018.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.GalbeNia.ViralSong.Free2018.extra.MERGE_AND_DELETE", false);
                // A missing prefetch file is recorded in preferences and sends no error.
                // markNotFound ignores a null or empty name.
                if (merge) {
                    // Remember that the prefetched file does not exist, to avoid prefetching it again
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
            else if("com.GalbeNia.ViralSong.Free2018.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.GalbeNia.ViralSong.Free2018.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.GalbeNia.ViralSong.Free2018.extra.MERGE_AND_DELETE", false);

                // Failed merge loads are dropped without a broadcast and without a not-found mark,
                // so a later prefetch of the same file will try again.
                if (!merge && filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * A receiver for AudioCacheUpdater broadcasts
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handles results from AudioCacheUpdater, which the downloader receiver starts for
         * downloads that belong to another cache file. Only keys still in pendingDownloads change
         * activeDownloads. SAVED is always reported as DOWNLOADED, and CANCELLED and ERROR send
         * nothing.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.GalbeNia.ViralSong.Free2018.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.GalbeNia.ViralSong.Free2018.extra.KEY");
                // A result without a key is ignored whatever its action.
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.GalbeNia.ViralSong.Free2018.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra ("com.GalbeNia.ViralSong.Free2018.extra.AUTOPLAY", false);
                    // The autoplay PendingIntent fires only if the updater's broadcast carries the
                    // flag and the intent. A cancelled PendingIntent is ignored.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.GalbeNia.ViralSong.Free2018.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // A key is still pending here only if the downloader receiver did not finish
                    // it already; that happens when the key had no status in the current map.
                    // Example: a download tracked in pendingDownloads with no map status gives one
                    // decrement here and none before.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Report SAVED as DOWNLOADED
                        broadcastDownloaded(key, path);
                        // Stop the foreground state when the last download is complete
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true); //Remove notification
                        }
                    }
                    else
                        broadcastDownloaded(key, path);

                }
            }
            else if("com.GalbeNia.ViralSong.Free2018.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.GalbeNia.ViralSong.Free2018.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A cancelled update that is still pending frees its slot in activeDownloads
                    // without any broadcast.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Stop the foreground state when the last download is complete
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.GalbeNia.ViralSong.Free2018.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.GalbeNia.ViralSong.Free2018.extra.KEY");
                if (key != null && key.length() > 0) {
                    // An update that failed frees its slot the same way, and no error is
                    // broadcast.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Stop the foreground state when the last download is complete
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * This action is sent after a save the service was waiting for completes, with the file name
     * as FILENAME.
     */
    private static final String ACTION_SAVED = "com.GalbeNia.ViralSong.Free2018.AudioCache.broadcast.SAVED";

    /**
     * Set in onCreate. Every AudioCache broadcast goes through this in-process manager, so only
     * receivers in this app see them.
     */
    LocalBroadcastManager broadcaster;
    private FileDownloaderReceiver downloaderReceiver;

    // Persistent work notification
    private NotificationManager notificationManager;
    /**
     * Built once and reused by download() and by progress updates. Callers set the content text
     * each time, because the last value stays on the builder.
     */
    private NotificationCompat.Builder notificationBuilder;


    // Cache maps registered by file name
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Each receiver is created and registered once in onCreate, then unregistered and nulled in
     * onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * The file the running save job writes, or "" when none is running. Its result broadcast is
     * matched against this value.
     */
    private String savingFile;
    /**
     * The file the plain load in progress reads, or "" when none. startLoad uses it to hold back a
     * repeat load of the same file.
     */
    private String loadingFile;

    /**
     * The start time of the last save that completed. hasChanged compares it with lastChangeTime.
     */
    private long lastSaveTime;
    /**
     * Recorded when a save starts and copied into lastSaveTime when that save succeeds, so changes
     * made during the save still count as unsaved.
     */
    private long saveStartTime;
    /**
     * Set by every item status change and by completed loads and merges. It is in milliseconds
     * from System.currentTimeMillis, like the other two.
     */
    private long lastChangeTime;

    /**
     * Downloads that started the foreground state and have not yet ended. Every end path clamps it
     * at zero and leaves the foreground when it gets there.
     */
    private int activeDownloads;

    /**
     * "" means no cache file has been chosen yet. setCurrent then keeps the entries gathered so
     * far instead of saving them.
     */
    private String currentFile = "";
    /**
     * A load waiting for a save to finish. The saver receiver starts it after the save succeeds,
     * is cancelled or fails.
     */
    private String pendingFile = "";

    /**
     * The URIs whose end broadcasts should lower activeDownloads. The field is null instead of an
     * empty set.
     */
    private Set<String> pendingDownloads;

    /**
     * Broadcast a generic error
     */
    final void broadcastError() {
        // A generic error carries an empty FILE extra and no ERROR_MESSAGE extra.
        Intent failure = new Intent();
        failure.setAction("com.GalbeNia.ViralSong.Free2018.AudioCache.broadcast.ERROR");
        failure.addCategory(Intent.CATEGORY_DEFAULT);
        failure.putExtra("com.GalbeNia.ViralSong.Free2018.extra.FILE", "");
        broadcaster.sendBroadcast(failure);
    }

    /**
     * Broadcast an error with the supplied message
     */
    final void broadcastErrorMessage(String file, String message) {
        // Unlike broadcastError, this puts the item key in FILE and the text in ERROR_MESSAGE.
        Intent failure = new Intent();
        failure.setAction("com.GalbeNia.ViralSong.Free2018.AudioCache.broadcast.ERROR");
        failure.addCategory(Intent.CATEGORY_DEFAULT);
        failure.putExtra("com.GalbeNia.ViralSong.Free2018.extra.ERROR_MESSAGE", message);
        failure.putExtra("com.GalbeNia.ViralSong.Free2018.extra.FILE", file);
        broadcaster.sendBroadcast(failure);
    }

    /**
     * Broadcast that a cached file was deleted
     */
    final void broadcastDeleted (String from, String to) {
        Intent deleted = new Intent();
        deleted.setAction("com.GalbeNia.ViralSong.Free2018.AudioCache.broadcast.DELETED");
        deleted.addCategory(Intent.CATEGORY_DEFAULT);
        deleted.putExtra("com.GalbeNia.ViralSong.Free2018.extra.FROM_URI", from);
        deleted.putExtra("com.GalbeNia.ViralSong.Free2018.extra.TO_PATH", to);
        broadcaster.sendBroadcast(deleted);
    }

    /**
     * Broadcast that a file was downloaded
     */
    final void broadcastDownloaded (String from, String to) {
        Intent downloaded = new Intent();
        downloaded.setAction("com.GalbeNia.ViralSong.Free2018.AudioCache.broadcast.DOWNLOADED");
        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
        downloaded.putExtra("com.GalbeNia.ViralSong.Free2018.extra.FROM_URI", from);
        downloaded.putExtra("com.GalbeNia.ViralSong.Free2018.extra.TO_PATH", to);
        broadcaster.sendBroadcast(downloaded);
    }

    /**
     * Broadcast a successful load of the supplied file
     */
    final void broadcastLoaded (String file) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.GalbeNia.ViralSong.Free2018.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.GalbeNia.ViralSong.Free2018.extra.FILENAME", file);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Broadcast a cancellation for the supplied file
     */
    final void broadcastCancelled (String file) {
        Intent cancelled = new Intent();
        cancelled.setAction("com.GalbeNia.ViralSong.Free2018.AudioCache.broadcast.CANCELLED");
        cancelled.addCategory(Intent.CATEGORY_DEFAULT);
        cancelled.putExtra("com.GalbeNia.ViralSong.Free2018.extra.FILENAME", file);
        broadcaster.sendBroadcast(cancelled);
    }

    /**
     * Start a background job to save the supplied map to a file
     */
    private void startSave(String file, AudioCacheMap cache) {
        // An empty file name or a null map starts nothing. Only the name goes into the intent; the
        // map is registered first, so anything can reach it by name through findCache.
        if (file == null || file.length() == 0) {
            return;
        }

        if (cache == null)
            return;
        // A repeat save of the file already being saved is dropped. A save of another file
        // replaces savingFile, so the first save's result is then ignored by the saver receiver
        // and lastSaveTime does not move for it.
        if (!file.equals(savingFile)) {
            Intent save = new Intent(this, AudioCacheSaver.class);
            registerCache(file, cache);
            save.putExtra("com.GalbeNia.ViralSong.Free2018.extra.FILENAME", file);
            savingFile = file;
            // The start time is recorded before the job begins, so a status change made while the
            // job runs is later than it.
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, save);
        }
    }

    /**
     * Save the current item map to the supplied file
     */
    private void saveCache(String file) {
        // The current map is saved under the given name, which need not be currentFile.
        startSave(file, cacheMap);
    }

    /**
     * Only QUEUED or DOWNLOADING items are sent to FileDownloader as a CANCEL. The status change
     * and counter update come later through the downloader's CANCELLED broadcast.
     */
    public final void cancelDownload(String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            CacheItem.CacheState status = cacheMap.getStatus(key);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent cancel = new Intent("com.GalbeNia.ViralSong.Free2018.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancel.putExtra ("com.GalbeNia.ViralSong.Free2018.extra.FROM_URI", key);
                cancel.putExtra("com.GalbeNia.ViralSong.Free2018.extra.TIMESTAMP", System.currentTimeMillis());
                cancel.putExtra("com.GalbeNia.ViralSong.Free2018.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(cancel);
            }
        }
    }

    /**
     * Returns true when caching is enabled and the map has a file recorded for the key, even if
     * there is no path and so nothing to do. An existing file is deleted in the background, and
     * the result comes as DELETED or an error broadcast. A file that is already gone resets the
     * item without a broadcast. Any other case returns false.
     */
    public final boolean deleteCached(final String key) {
        if (cacheMap != null && key != null && key.length() > 0 && CacheSettings.isEnabled() && cacheMap.hasFile(key)) {

            final String path = cacheMap.getFilePath(key);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                // cacheMap is read when the background delete finishes, so the
                                // reset applies to whichever map is current at that time.
                                cacheMap.setFlag(key, false);
                                cacheMap.setStatus(key, CacheItem.CacheState.READY);
                                broadcastDeleted(key, path);
                            }
                            else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleteTask.execute(path);
                    return true;
                }
                else {
                    // The file is already gone; just reset the item
                    cacheMap.setFlag(key, false);
                    cacheMap.setStatus(key, CacheItem.CacheState.READY);
                    return true;
                }
            }
            else {
                return true;
            }
        }
        else {
            return false;
        }
    }

    /**
     * Created on first use for the "audio_cache" channel, which onCreate registers on Android O
     * and later. The notification is ongoing and alerts only once, so later progress updates do
     * not alert again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * An optional second receiver of item status changes. itemListener calls it after sending its
     * broadcast.
     */
    private CacheListener.ItemListener listener;

    /**
     * Writes to a static registry that belongs to the class, not to a service instance, so maps
     * registered here outlive onDestroy. An empty name is ignored, a null map removes the entry,
     * and the registry is created on first use as a ConcurrentHashMap.
     */
    public static void registerCache(String file, AudioCacheMap map) {
        if (file != null && file.length() > 0) {

            if (cacheRegistry == null)
                cacheRegistry = new ConcurrentHashMap<>();

            if (cacheRegistry != null) {
                if (map != null)
                    cacheRegistry.put(file, map);
                else
                    cacheRegistry.remove(file);
            }
        }
    }

     //Only use for current file
     private void saveIfChanged() {
        // Saves only to currentFile. startSave then skips the save when no current file is set.
        if (hasChanged()) {
            startSave(currentFile, cacheMap);
        }
    }

    /**
     * Example: lastChangeTime 0 and lastSaveTime 0 give false, so a service whose items never
     * changed saves nothing. A status change at 500 after a save stamped 400 gives true.
     */
    private boolean hasChanged() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * When no registered map exists, a new map is registered at once and a load is started. With
     * merge, the new map starts with the entries held so far; a registered map gets them merged in.
     */
    private void switchCurrent(String file, boolean merge) {
        // currentFile is set only after the map is chosen. The loader receiver and the download
        // code then see the new name together with the map that belongs to it.
        AudioCacheMap found = findCache(file);
        if (found == null) {
            AudioCacheMap previous = cacheMap;
            // The new map gets deleteListener through its constructor and itemListener right after
            // the merge, then it is registered before the load starts.
            cacheMap = new AudioCacheMap(deleteListener);
            if (merge && previous != null) {
                cacheMap.mergeFrom(previous);
            }
            cacheMap.itemListener = itemListener;
            registerCache(file, cacheMap);
            startLoad(file);
        }
        else {
            found.deleteListener = deleteListener;
            found.itemListener = itemListener;
            // A registered map is adopted as it is, without a new load. The current entries are
            // merged into it only with merge, and only if it is a different map.
            if (merge && cacheMap != null && found != cacheMap) {
                found.mergeFrom(cacheMap);
            }
            cacheMap = found;
        }
        currentFile = file;
    }

    final void startLoad(String file) {
        // An empty name starts nothing. A repeat request for the file already in loadingFile is
        // dropped until the loader receiver clears it.
        if (file == null || file.length() == 0) {
            return;
        }
        if (!file.equals(loadingFile)) {
            Intent load = new Intent(this, AudioCacheLoader.class);
            load.putExtra("com.GalbeNia.ViralSong.Free2018.extra.FILENAME", file);
            loadingFile = file;
            startService(load);
            // Starting the file waiting in pendingFile directly makes the deferred start unneeded.
            if (file.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * Passed to every map this service creates or adopts, so deletions inside a map become DELETED
     * broadcasts, and failed ones become error broadcasts with a message.
     */
    private AudioCacheMap.FileDeleteCallback deleteListener = new AudioCacheMap.FileDeleteCallback() {
        @Override
        public void onFileDeleted(String key, String path, boolean success) {
            if (success)
                broadcastDeleted(key, path);
            else
            // Broadcast that deletion failed
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Field initializers run in the order written, so deleteListener already exists here.
     * itemListener comes later and is still null, so onCreate attaches it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Each status change stamps lastChangeTime, which makes hasChanged true, and sends
     * STATUS_CHANGE with the state name and the item key.
     */
    private CacheListener.ItemListener itemListener = new CacheListener.ItemListener() {
        @Override
        public void onItemStatus(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            broadcaster.sendBroadcast(new Intent().setAction("com.GalbeNia.ViralSong.Free2018.AudioCache.broadcast.STATUS_CHANGE").addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra("com.GalbeNia.ViralSong.Free2018.extra.STATUS", status.name()).putExtra("com.GalbeNia.ViralSong.Free2018.extra.FILE", key));
            if (listener != null) {
                listener.onItemStatus(key, status);
            }
        }
    };

    /**
     * Returns null for an empty name or before anything has been registered.
     */
    public static AudioCacheMap findCache(String file) {
        if (file!=null && file.length() > 0 && cacheRegistry != null) {
            return cacheRegistry.get(file);
        }
        return null;
    }

    /**
     * Static and given a context, so the receivers and this service can both record a missing
     * file. The flag key is "notfound_" plus the file name in the "AudioCacheService" preferences,
     * and apply writes it in the background.
     */
    private static void markNotFound (Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            // Remember that the file could not be found
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean ("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Nothing happens for the file that is already current. With no current file yet,
     * switchCurrent merges the entries gathered so far into the new file's map. Otherwise the
     * outgoing map is registered and saved under its old name, and the switch is made without
     * merging. Example: after setCurrent("a") then setCurrent("b"), map "a" is saved and "b"
     * starts with its own entries only.
     */
    public final void setCurrent (String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFile)) {
                    return;
                }
                // This merge path is taken only when no file has been set before.
                if (currentFile == null || currentFile.length() <= 0) {
                    // No previous file: keep the current entries in the new cache
                    switchCurrent(filename, true);
                    return;
                }
                // Save the outgoing cache before switching
                registerCache(currentFile, cacheMap);
                saveCache(currentFile);
            }
            switchCurrent (filename, false);
        }
    }

    public final void setPlaybackPosition (String key, int position) {
        // The setters below change only the current map and do nothing when it is null, as it is
        // after onDestroy.
        if (cacheMap != null)
            cacheMap.setPlaybackPosition(key, position);
    }

    public final void setItemStatus (String key, CacheItem.CacheState status) {
        if (cacheMap != null)
            cacheMap.setStatus(key, status);
    }

    public final void setItemFlag (String key, boolean flag) {

        if (cacheMap != null)
            cacheMap.setFlag(key, flag);
    }

    public final CacheItem getCacheItem(String key) {
        if (cacheMap != null) {
            // When there is no map, an empty CacheItem is returned instead of null.
            return cacheMap.getItem(key);
        }
        else
            return CacheItem.empty();
    }

    public final boolean hasStatus (String key) {
        boolean exists = false;
        if (cacheMap != null) {
            exists = cacheMap.hasStatus(key);
        }
        return exists;
    }

    public final boolean hasFile (String key) {
        boolean exists = false;
        if (cacheMap != null) {
            exists = cacheMap.hasFile(key);
        }
        return exists;
    }

    /**
     * Gives "" when there is no map; otherwise it returns whatever the map returns.
     */
    public final String getFilePath (String key) {
        String path = "";
        if (cacheMap != null) {
            path = cacheMap.getFilePath(key);
        }
        return path;
    }

    /**
     * Returns true when the key is already pending, the file is already cached, or a download has
     * started. It returns false when there is no map, the key is empty, or caching is disabled.
     * isPending runs first and returns false for a null key, so the null check below still
     * applies.
     */
    public final boolean download (String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(key))
            return true;

        if (cacheMap != null && key != null && key.length() > 0) {

            // A cached file counts only if it still exists on disk; a record whose file is gone
            // falls through and downloads again. overwrite skips this check.
            if (!overwrite && cacheMap.hasFile(key)) {
                String path = cacheMap.getFilePath(key);
                if (new File(path).exists()) {
                    // The file is already cached: mark it ready and report it
                    cacheMap.setStatus(key, CacheItem.CacheState.READY);
                    Intent success = new Intent();
                    success.setAction("com.GalbeNia.ViralSong.Free2018.AudioCache.broadcast.ALREADY_IN_CACHE");
                    success.addCategory(Intent.CATEGORY_DEFAULT);
                    success.putExtra("com.GalbeNia.ViralSong.Free2018.extra.FROM_URI", key);
                    success.putExtra("com.GalbeNia.ViralSong.Free2018.extra.TO_PATH", path);
                    broadcaster.sendBroadcast(success);
                    return true;
                }
            }

            if (CacheSettings.isEnabled()) {
                // The status is set to QUEUED before the downloader starts, so cancelDownload can
                // already cancel the download. The cache directory is created and a path is fixed
                // for the key, then read back for the intent.
                cacheMap.setStatus(key, CacheItem.CacheState.QUEUED);
                new java.io.File(cacheMap.getDirectory()).mkdirs();

                String path = cacheMap.makePath(key);
                cacheMap.setPath(key, path);

                Intent downloader = new Intent(this, FileDownloader.class);
                downloader.putExtra("com.GalbeNia.ViralSong.Free2018.extra.FROM_URI", key);
                downloader.putExtra("com.GalbeNia.ViralSong.Free2018.extra.TO_PATH", cacheMap.getFilePath(key));
                downloader.putExtra("com.GalbeNia.ViralSong.Free2018.extra.ACCEPT_HEADER", "audio/*");
                downloader.putExtra("com.GalbeNia.ViralSong.Free2018.extra.AUTOPLAY", autoplay);
                // The current cache file name goes with the download, so its broadcasts can be
                // matched through forCurrentFile even after the current file has changed.
                downloader.putExtra("com.GalbeNia.ViralSong.Free2018.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloader.putExtra("com.GalbeNia.ViralSong.Free2018.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloader.putExtra ("com.GalbeNia.ViralSong.Free2018.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloader.putExtra("com.GalbeNia.ViralSong.Free2018.extra.OVERWRITE", overwrite);
                // Reject HTML responses
                ArrayList<String> blackList = new ArrayList<>();
                blackList.add("text/html");
                downloader.putStringArrayListExtra ("com.GalbeNia.ViralSong.Free2018.extra.UNACCEPTABLE_MIME_TYPES", blackList);

                // The text is reset because progress updates leave the last file name on the
                // shared builder.
                Notification note = getNotificationBuilder().setContentText("").build();
                // A download handed to the downloader raises the counter and puts the service in
                // the foreground. The receivers lower the counter when a tracked download ends.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, note);
                startService (downloader);
                addPending(key);
                return true;
            }
        }
        return false;
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this service.
     */
    @Override
    public IBinder onBind (Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * onCreate sets up the channel, the map listeners and the four receivers before any command or
     * binding runs. The broadcaster must be set before anything can send a broadcast.
     */
    @Override
    public void onCreate () {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService (Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O. This one has low importance, is hidden
        // on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }


        // The field initializer normally leaves a map here, so usually only itemListener is
        // attached. A missing map or the shared EMPTY map is replaced with a new one.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.itemListener = itemListener;
        }
        else {
            cacheMap.itemListener = itemListener;
        }

        if (downloaderReceiver == null) {
            IntentFilter download = new IntentFilter("com.GalbeNia.ViralSong.Free2018.FileDownloader.broadcast.DOWNLOADED");
            download.addAction("com.GalbeNia.ViralSong.Free2018.FileDownloader.broadcast.DOWNLOADING");
            download.addAction("com.GalbeNia.ViralSong.Free2018.FileDownloader.broadcast.PROGRESS");
            download.addAction("com.GalbeNia.ViralSong.Free2018.FileDownloader.broadcast.CANCELLED");
            download.addAction("com.GalbeNia.ViralSong.Free2018.FileDownloader.broadcast.ERROR");
            download.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, download);
            }
        }

        if (saverReceiver == null) {
            IntentFilter save = new IntentFilter("com.GalbeNia.ViralSong.Free2018.AudioCacheSaver.broadcast.SAVED");
            save.addAction("com.GalbeNia.ViralSong.Free2018.AudioCacheSaver.broadcast.CANCELLED");
            save.addAction("com.GalbeNia.ViralSong.Free2018.AudioCacheSaver.broadcast.ERROR");
            save.addCategory (Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, save);
                // A fresh receiver starts with no save in progress, and likewise with no load
                // below.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter load = new IntentFilter("com.GalbeNia.ViralSong.Free2018.AudioCacheLoader.broadcast.LOADED");
            load.addAction("com.GalbeNia.ViralSong.Free2018.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            load.addAction("com.GalbeNia.ViralSong.Free2018.AudioCacheLoader.broadcast.CANCELLED");
            load.addAction("com.GalbeNia.ViralSong.Free2018.AudioCacheLoader.broadcast.ERROR");
            load.addCategory (Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, load);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter update = new IntentFilter("com.GalbeNia.ViralSong.Free2018.AudioCacheUpdater.broadcast.SAVED");
            update.addAction("com.GalbeNia.ViralSong.Free2018.AudioCacheUpdater.broadcast.CANCELLED");
            update.addAction("com.GalbeNia.ViralSong.Free2018.AudioCacheUpdater.broadcast.ERROR");
            update.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, update);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no result broadcast can touch the map after it is
     * released.
     */
    @Override
    public void onDestroy () {

        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFile here keeps the final saveIfChanged below from being dropped as a
            // repeat of a save still running.
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The final save goes through startSave, which registers the map under currentFile. The
        // static registry keeps the map reachable after the field is nulled.
        saveIfChanged();
        // The listeners are detached because the map stays in the static registry and must not
        // call back into this destroyed service.
        if (cacheMap != null) {
            cacheMap.itemListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Returning true asks the system to call onRebind when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onLowMemory () {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {

        // The action is read without a null check. START_NOT_STICKY means the system does not
        // restart the service with a null intent after killing it.
        String action = intent.getAction();
        // START only starts the service and runs none of the branches below.
        if (!action.equals("com.GalbeNia.ViralSong.Free2018.AudioCache.action.START")) {
            if (action.equals("com.GalbeNia.ViralSong.Free2018.AudioCache.action.SAVE_CACHE")) {
                // A missing or empty file name falls back to currentFile. With ONLY_IF_CHANGED,
                // the save is skipped when hasChanged is false.
                String file = intent.getStringExtra("com.GalbeNia.ViralSong.Free2018.extra.FILENAME");
                if (file == null || file.length() == 0)
                    file = currentFile;
                boolean onlyIfChanged = intent.getBooleanExtra ("com.GalbeNia.ViralSong.Free2018.extra.ONLY_IF_CHANGED", false);
                if (!onlyIfChanged || hasChanged())
                    saveCache(file);
            }
            else if (action.equals("com.GalbeNia.ViralSong.Free2018.AudioCache.action.LOAD_CACHE")) {
                // An empty name loads currentFile. startLoad drops the request if that file is
                // already loading.
                String file = intent.getStringExtra("com.GalbeNia.ViralSong.Free2018.extra.FILENAME");
                if (file == null || file.length() == 0)
                    file = currentFile;

                startLoad (file);
            }
            else if (action.equals("com.GalbeNia.ViralSong.Free2018.AudioCache.action.SET_ITEM")) {
                // Nothing to do for this action
            }
            else if (action.equals("com.GalbeNia.ViralSong.Free2018.AudioCache.action.DOWNLOAD")) {
                // The extras are passed to download() unchanged. Its false result for a missing
                // key or disabled caching is dropped.
                String key = intent.getStringExtra("com.GalbeNia.ViralSong.Free2018.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.GalbeNia.ViralSong.Free2018.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.GalbeNia.ViralSong.Free2018.extra.AUTOPLAY", false);
                PendingIntent autoplayIntent = intent.getParcelableExtra("com.GalbeNia.ViralSong.Free2018.extra.AUTOPLAY_INTENT");
                download (key, overwrite, autoplay, autoplayIntent);
            }
            else if (action.equals("com.GalbeNia.ViralSong.Free2018.AudioCache.action.DELETE")) {
                // deleteCached checks the key and settings itself; its result is not used here.
                String key = intent.getStringExtra("com.GalbeNia.ViralSong.Free2018.extra.FROM_URI");
                deleteCached(key);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Returns true if the key is a member of pendingDownloads
     */
    final boolean isPending(String key) {
        // Null-safe for both the set and the key.
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Downloads without overwrite or autoplay, and returns download()'s result.
     */
    public final boolean downloadDefault(String key) {
        return download(key, false, false, null);
    }

    /**
     * The set is created on first use. Adding a key that is already there changes nothing, so
     * repeated DOWNLOADING broadcasts keep a single entry.
     */
    private void addPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    // Loads the supplied cache file in the background to merge it into the current one
    public final void prefetch(String filename) {

        // A file marked not found and the current file are skipped. Prefetch loads do not go
        // through loadingFile, so they are not held back as duplicates and do not block a plain
        // load; the loader receiver's merge branch handles their results.
        if (filename.length() > 0) {
            boolean notFound = false;
            SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (sharedPreferences != null) {
                notFound = sharedPreferences.getBoolean ("notfound_" + filename, false);
            }

            if (!notFound) {
                if (!filename.equals(currentFile)) {
                    Intent load = new Intent(this, AudioCacheLoader.class);
                    load.putExtra("com.GalbeNia.ViralSong.Free2018.extra.FILENAME", filename);
                    load.putExtra ("com.GalbeNia.ViralSong.Free2018.extra.MERGE_AND_DELETE", true);
                    startService(load);
                }
            }
        }
    }
}
