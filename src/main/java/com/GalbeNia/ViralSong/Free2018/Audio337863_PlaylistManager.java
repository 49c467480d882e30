/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the action. A load
 * reads a file through a Playlist.PlaylistLoader and checks its age, an expand rebuilds the
 * current playlist from four string-array resources through a Playlist.PlaylistBuilder, and a save
 * writes the current playlist out. The loaded or expanded playlist lives in a static field shared
 * across service instances. Every status change is persisted to shared preferences so that other
 * components can query it through the static helpers. Cancel requests are handled in
 * onStartCommand on the main thread, where they flag the volatile fields that the worker checks
 * after each step.
 */
package com.GalbeNia.ViralSong.Free2018;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio337863_PlaylistManager extends IntentService {
    /**
     * This field is static, so it outlives a service instance; it is replaced by a successful load
     * or expand and read by expand and save.
     */
    private static Playlist currentPlaylist = null;

    /**
     * These fields are volatile because the worker thread assigns them while onStartCommand and
     * onDestroy read and cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistBuilder expander = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Once set, this flag is never cleared in this instance, so later expand requests handled by
     * the same instance also stop as cancelled.
     */
    private volatile boolean cancelled = false;
    /**
     * The field mirrors the last persisted status, and its name is what the error and not-loaded
     * broadcasts carry.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio337863_PlaylistManager() {
        super("Audio337863_PlaylistManager");
    }

    static Intent createLoadIntent(Context packageContext, String filename) {
        // A max age of 0 turns the age check in loadPlaylist off, so any saved file is accepted.
        final long playlistTtlMillisecs = 0 * (60 * 60 * 1000);
        Intent loadIntent = new Intent(ACTION_LOAD, null, packageContext, Audio337863_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, playlistTtlMillisecs);
        return loadIntent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so broadcastManager is set before the worker
        // can broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // This runs at once on the main thread instead of waiting behind a queued job, so a
            // load or build in progress sees its state change.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The superclass still queues every intent, cancel included; onHandleIntent then ignores
        // the cancel.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Cancelling is skipped while the status is SAVING, so a loader that is writing a file is
        // not marked cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isStarted())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day when the extra is absent. createLoadIntent always sets it.
            long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            // A missing or empty filename is reported as ERROR_LOADING before any loader is
            // created.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
            // A cancelled load also returns null, so cancellation is checked first and reported as
            // CANCELLED_LOADING rather than as not loaded. The expander check also catches a
            // builder left from an earlier expand in this instance.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                broadcastManager.sendBroadcast(loadedIntent);
            } else {
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(notLoadedIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works only on a playlist already held in the static field, from an earlier
            // load, expand or setCurrentPlaylist.
            Playlist expandable = currentPlaylist;
            if (expandable == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = expandable.playlistId;
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving after expansion needs the flag and a non-empty filename; a null filename
            // passes this test, and savePlaylist then reports ERROR_SAVING.
            boolean saveExpandedPlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expanded = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, expandable.playlistId);
                return;
            } else if (expandable != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The builder is stored in the field before build runs, so a cancel arriving
                    // during the build reaches it. It copies the id, title and metadata, then
                    // builds from four parallel resource arrays.
                    expander = new Playlist.PlaylistBuilder(expandable.playlistId, expandable.title);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.author = expandable.author;
                        expander.imageUrl = expandable.imageUrl;
                        expander.description = expandable.description;
                        expander.thumbnail = expandable.thumbnail;
                        expanded = expander.build(files, titles, descriptions, trackTypes).create();
                    }
                }
            }
            // A cancel during the build is reported even when a playlist was produced, and that
            // playlist is dropped.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told before currentPlaylist is replaced and before the broadcast
                // is sent.
                AudioService.onPlaylistExpanded(expanded);
                if (expanded != null) {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expanded;
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.playlistId);
                    broadcastManager.sendBroadcast(expandedIntent);
                }
                if (saveExpandedPlaylist) {
                    // Saving replaces the loader field, so the status moves from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    savePlaylist(expanded, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The static current playlist is saved as it is, and a null playlist or filename ends
            // as ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    /**
     * Returns null when the loader was cancelled or failed, the file is stale or missing, or an IO
     * error occurs. The status records which case happened.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        // A fresh loader is kept in the field for each call so that onStartCommand can cancel it.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }

        try {
            // The current time is taken before loading, so the file's age is measured from the
            // start of the request.
            final long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.isFailed()) {
                return null;
            }

            // A file is fresh when its age lies between 0 and the max age. With a one-day limit, a
            // file 2 hours old passes, while one 25 hours old, or with a future modification time,
            // is stale.
            final boolean isFileValid = maxAgeMilliSecs <= 0 || ((now - loader.lastModified) <= maxAgeMilliSecs && (now - loader.lastModified) >= 0);
            if (!isFileValid) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            // The playlist is read only after the age check, and FRESH is set before AudioService
            // is notified.
            final Playlist playlist = loader.read(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The loader field now wraps the playlist for writing; because the status is SAVING,
        // onDestroy leaves it running.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent savedIntent = new Intent();
            savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(savedIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every error broadcast carries the current status name, and it adds the filename or playlist
     * id only when that value is non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Action strings share this prefix, which the public getter exposes to callers.
     */
    private static final String ACTION_PREFIX = "com.GalbeNia.ViralSong.Free2018.Audio337863.PlaylistManager.";
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * The extra keys use a separate prefix from the action strings.
     */
    private static final String EXTRA_PREFIX = "com.GalbeNia.ViralSong.Free2018.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    private static final String PREFERENCES = "com.GalbeNia.ViralSong.Free2018.Audio337863.PlaylistManager";
    private static final String PREFERENCE_PLAYLIST_STATUS = "STATUS";
    /**
     * The field is written first and then committed synchronously, so readStatus in another
     * component sees the new value once this method returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        if (sharedPreferences == null) {
            return;
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor == null) {
            return;
        }
        editor.putString(PREFERENCE_PLAYLIST_STATUS, status.name());
        editor.commit();
    }
    /**
     * Returns UNKNOWN when nothing is stored. Enum.valueOf throws IllegalArgumentException if the
     * stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        if (sharedPreferences == null) {
            return status;
        }
        if (sharedPreferences.contains(PREFERENCE_PLAYLIST_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(PREFERENCE_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    /**
     * These helpers read the persisted status, which stays as it was last written until the next
     * setStatus call, even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
