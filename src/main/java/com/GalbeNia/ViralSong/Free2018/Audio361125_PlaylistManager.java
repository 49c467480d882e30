/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread. It
 * reports each outcome through local broadcasts and also writes a status name to shared
 * preferences, so clients can poll it. The static currentPlaylist carries state between requests:
 * a successful load or expand stores its result there, and later expand and save requests read it.
 * That means a load, or a call to setCurrentPlaylist, must come before them. Cancel requests are
 * handled at once in onStartCommand on the main thread, by raising a flag and cancelling whichever
 * loader or builder the worker last created.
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

/*
 * Service which asynchronously loads, expands and saves playlists on a
 * separate thread.
 */
public class Audio361125_PlaylistManager extends IntentService {

    /**
     * Mirrors the last value given to setStatus. It is volatile because the worker thread writes
     * it while onDestroy, on the main thread, reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by the worker for each load or save. It is kept as a field so that onStartCommand
     * and onDestroy, on the main thread, can mark the in-flight loader cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a cancel intent, and nothing in this class clears it. Once true, it stays true
     * for this service instance, so every later load reports CANCELLED_LOADING and every later
     * expand stops before building.
     */
    private volatile boolean cancelled;
    
    /**
     * Static, so it outlives each service instance. Load and expand replace it on success,
     * setCurrentPlaylist replaces it from outside, and expand and save read it.
     */
    private static Playlist currentPlaylist;
    
    private LocalBroadcastManager broadcastManager;

    // Intent Extras and Actions that the client can pass in when starting 
    // this Service
    public static final String EXTRA_NAME_FILENAME
        = "com.GalbeNia.ViralSong.Free2018.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_NAME_PLAYLIST_ID
        = "com.GalbeNia.ViralSong.Free2018.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_NAME_STATUS
        = "com.GalbeNia.ViralSong.Free2018.PlaylistManager.extra.STATUS";
    public static final String EXTRA_NAME_MAX_AGE_MILLISECS
        = "com.GalbeNia.ViralSong.Free2018.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String ACTION_LOAD
        = "com.GalbeNia.ViralSong.Free2018.Audio361125.PlaylistManager.action.LOAD";
    public static final String EXTRA_NAME_SAVE_AFTER_EXPANDING
        = "com.GalbeNia.ViralSong.Free2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_NAME_FILES_RES_ID
        = "com.GalbeNia.ViralSong.Free2018.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_NAME_TITLES_RES_ID
        = "com.GalbeNia.ViralSong.Free2018.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_NAME_DESCRIPTIONS_RES_ID
        = "com.GalbeNia.ViralSong.Free2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_NAME_TRACK_TYPES_RES_ID
        = "com.GalbeNia.ViralSong.Free2018.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String ACTION_EXPAND
        = "com.GalbeNia.ViralSong.Free2018.Audio361125.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE
        = "com.GalbeNia.ViralSong.Free2018.Audio361125.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL
        = "com.GalbeNia.ViralSong.Free2018.Audio361125.PlaylistManager.action.CANCEL";

    // Intent Extras and Actions that this Service broadcasts
    public static final String BROADCAST_ACTION_ERROR
        = "com.GalbeNia.ViralSong.Free2018.Audio361125.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED
        = "com.GalbeNia.ViralSong.Free2018.Audio361125.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED
        = "com.GalbeNia.ViralSong.Free2018.Audio361125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED
        = "com.GalbeNia.ViralSong.Free2018.Audio361125.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED
        = "com.GalbeNia.ViralSong.Free2018.Audio361125.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Name of the preferences file whose "STATUS" key holds the enum name written by setStatus and
     * read by readStatus.
     */
    private static final String PREFS_NAME = "com.GalbeNia.ViralSong.Free2018.Audio361125.PlaylistManager";

    public Audio361125_PlaylistManager() {
        super("Audio361125_PlaylistManager");
    }

    /**
     * Builds an explicit ACTION_LOAD intent for this service. The max-age extra is set to zero, so
     * loadPlaylist accepts data of any age instead of the one-day default that applies when the
     * extra is absent.
     */
    static Intent createLoadIntent(
            Context context,
            String filename) {
        
        Intent intent = new Intent(
                ACTION_LOAD,
                null,
                context,
                Audio361125_PlaylistManager.class);
        intent.putExtra(EXTRA_NAME_FILENAME, filename);
        intent.putExtra(EXTRA_NAME_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Load the playlist with the given filename, checking that the data is
     * recent.
     * @param filename Name of file from which to load the playlist.
     * @param maxAgeMillis Max number of milliseconds in the past to accept
     *                     the record as recent enough; zero or less accepts
     *                     any age.
     * @return Playlist that was loaded, or null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        // A fresh loader is published in the field before the read starts, so a cancel arriving
        // mid-load can reach it.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before the file load, so age is measured from the time of the
                // request.
                long nowMillis = System.currentTimeMillis();
                loader.load(this, filename);
                // On cancel or failure nothing is written here, so result stays null and the
                // status set by the caller stands.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long dataAgeMillis = (nowMillis - loader.lastModified);
                    // With the one-day default of 86400000 ms and data modified two hours earlier,
                    // the age is 7200000, so the data is fresh. If lastModified lies in the
                    // future, the age is negative and the data counts as stale unless maxAgeMillis
                    // is zero or less.
                    boolean dataIsFresh =
                            (maxAgeMillis <= 0) ||
                            ((dataAgeMillis >= 0) && (dataAgeMillis <= maxAgeMillis));
                    if (dataIsFresh) {
                        result = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new playlist before onHandleIntent sends
                        // the loaded broadcast.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        // Stale data is never read; null is returned so the caller broadcasts
                        // NOT_LOADED carrying STALE.
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must precede the IOException one, because FileNotFoundException is a
                // subclass and would otherwise be handled as a generic load error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Read the current expansion / load / save status from the shared 
     * preferences file, which is persistent across sessions.
     * @param contextWrapper Context used to open the shared preferences.
     * @return Current expansion / load / save status of this playlist.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Returns UNKNOWN when the key was never written. valueOf throws IllegalArgumentException
        // if the stored text matches no PlaylistStatus constant.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                PREFS_NAME,
                MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * Returns PREFS_NAME with a trailing period, which is not the exact name passed to
     * getSharedPreferences in this class.
     */
    public static String getPrefsName() {
    	return PREFS_NAME + ".";
    }
    
    /**
     * Update the globally-accessible in-memory reference to the currently-
     * loaded playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * A null playlist, or a null or empty filename, gives ERROR_SAVING plus an error broadcast.
     * Otherwise the status becomes SAVING, then SAVED with a saved broadcast, or ERROR_SAVING if
     * the write throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The save runs through a new loader stored in the shared field. While status is
            // SAVING, onDestroy leaves it alone, but a cancel intent still marks it cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_NAME_FILENAME, filename);
                    broadcastManager.sendBroadcast(savedIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Write the current expansion / load / save status to the shared 
     * preferences file so it can be polled by the client.
     * @param newStatus New expansion / load / save status.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated first, so onDestroy and broadcastError see the new value even if no
        // preferences editor is available.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME,
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously on the calling thread, so a client polling
                // readStatus right after this call sees the new value.
                editor.commit();
            }
        }
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper).equals(PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status.equals(PlaylistStatus.LOADING) ||
            status.equals(PlaylistStatus.EXPANDING));
    }

    /**
     * Reports true for either SAVING or EXPANDING, read from preferences, so it reflects the last
     * status persisted by any instance.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status.equals(PlaylistStatus.SAVING) ||
            status.equals(PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any start command, so broadcastManager is ready before any request
        // is handled or any broadcast is sent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An in-progress save is not cancelled on destroy, so the file write can finish. A pending
        // or running load is stopped by setting its state to CANCELLED directly.
        if (!PlaylistStatus.SAVING.equals(status)) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isStarted() || expander.isRunning()) {
                expander.cancel();
            }
        }
        // Called last, after the loader and builder have been told to stop.
        super.onDestroy();
    }

    /**
     * Puts the current status field in the broadcast, so callers must call setStatus before this.
     * The filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_NAME_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_NAME_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_NAME_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Load, expand or save the playlist depending on the nature of the
     * incoming intent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers intents here one at a time on its worker thread, so load, expand
        // and save never overlap each other.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is validated, so a poller sees the
                // request as started.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_NAME_FILENAME);
                // If the extra is absent, the maximum age defaults to one day.
                long maxAgeMillis = intent.getLongExtra(EXTRA_NAME_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over any result. It is detected by the flag, by the
                    // loader, or by a builder left cancelled from an earlier expand.
                    if (cancelled ||
                            ((loader != null) && (loader.isCancelled())) ||
                            ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null result carries the reason set by loadPlaylist: STALE, NOT_FOUND
                        // or ERROR_LOADING. When the loader reported failure, it carries LOADING
                        // instead.
                        if (playlist == null) {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_NAME_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_NAME_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        } else {
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced before the broadcast, so
                                // receivers calling getCurrentPlaylist see the new one.
                                currentPlaylist = playlist;
                                loadedIntent.putExtra(EXTRA_NAME_FILENAME, filename);
                                loadedIntent.putExtra(EXTRA_NAME_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion reads the shared playlist; if none has been loaded or set, the request
                // ends with ERROR_EXPANDING and no ids in the broadcast.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = sourcePlaylist.id;
                    // All four extras must name string-array resources. Their default of zero is
                    // not a valid id, so getStringArray would throw Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_NAME_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_NAME_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_NAME_DESCRIPTIONS_RES_ID, 0);
                    int trackTypeResId = intent.getIntExtra(EXTRA_NAME_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_NAME_FILENAME);
                    // Only an empty filename turns saving off. A missing filename with the flag
                    // set still leads to savePlaylist, which reports ERROR_SAVING.
                    boolean saveAfterExpanding =
                            (!"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_NAME_SAVE_AFTER_EXPANDING, false));
                    Playlist expandedPlaylist = null;
                    // Handles a cancel that arrived before this request was dequeued; it returns
                    // without creating a builder.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder is stored in the shared field before building, so
                            // onStartCommand or onDestroy can cancel it during build.
                            expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypeResId);
                                // The expanded playlist keeps the id, title, author, description
                                // and image of the source, and only its tracks come from the
                                // resource arrays.
                                expander.author = sourcePlaylist.author;
                                expander.description = sourcePlaylist.description;
                                expander.imageUrl = sourcePlaylist.imageUrl;
                                expandedPlaylist =
                                        expander
                                                .build(files, titles, descriptions, trackTypes)
                                                .create();
                            }
                        }
                    }
                    // A cancel during the build outranks any playlist the build returned.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        } else {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is notified before the shared playlist is replaced and
                            // before the expanded broadcast is sent.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                expandedIntent.putExtra(EXTRA_NAME_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(expandedIntent);
                            }
                            // The save runs in this same worker call, so the status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; the status stays SAVING only if the arguments
                // are valid.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlistToSave = currentPlaylist;
                String filenameToSave = intent.getStringExtra(EXTRA_NAME_FILENAME);
                savePlaylist(playlistToSave, filenameToSave);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
     * effect at once instead of waiting behind the request it targets.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Ends the service, so onDestroy also runs its cancellation of the loader and
                // builder.
                stopSelf();
            }
        }
        // Every intent, cancel included, is still passed on for queuing to onHandleIntent, where
        // the cancel branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
