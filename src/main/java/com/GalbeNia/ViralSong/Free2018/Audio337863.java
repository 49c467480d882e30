package com.GalbeNia.ViralSong.Free2018;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio337863 extends AndromoActivity implements
    View.OnClickListener, AudioListAdapter.ItemClickListener,
    AudioListAdapter.ItemContextMenuListener
{
    private static boolean sEnabled = true;
    /**
     * Static, so every instance shares it; isParentReachable asks it whether the parent screen can
     * be reached under the "material" key.
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

    /**
     * Request codes for the storage permission request, one per sound type. The same value is kept
     * in permissionRequestCode while a request is pending, and onRequestPermissionsResult and
     * setRingtoneWithPermission pick the RingtoneManager type from it, so the three must stay
     * distinct from each other and from -1, which means nothing is pending.
     */
    private static final int RINGTONE_PERMISSION_REQUEST_CODE = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 2;
    private static final int ALARM_PERMISSION_REQUEST_CODE = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * the pending ringtone request. It differs from 1 to 3, so a settings result is never mistaken
     * for a permission result.
     */
    private static final int WRITE_SETTINGS_MODIFY_REQUEST_CODE = 50;

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog: the track info dialog itself
     * and the progress dialog shown while its data is fetched.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    // Context menu groups
    private static final int MENU_ENTRY_RINGTONE = 1;
    /**
     * Each track context menu entry carries one of these values as its group id and the track
     * position as its item id; onContextItemSelected switches on the group and reads the position
     * back from the item id.
     */
    private static final int MENU_ENTRY_NOTIFICATION_SOUND = 2;
    private static final int MENU_ENTRY_ALARM_SOUND = 3;
    private static final int MENU_ENTRY_SHARE = 4;
    private static final int MENU_ENTRY_TRACK_INFO = 6;
    private static final int MENU_ENTRY_CACHE_AND_PLAY_NOW = 11;
    private static final int MENU_ENTRY_CACHE = 12;
    private static final int MENU_ENTRY_CLEAR = 13;
    private static final int MENU_ENTRY_PLAY_NOW = 14;
    private static final int MENU_ENTRY_PLAY_NEXT = 15;
    private static final int MENU_ENTRY_PAUSE = 16;
    private static final int MENU_ENTRY_STOP = 17;
    private static final int MENU_ENTRY_PLAY_FROM_BEGINNING = 18;
    private static final int MENU_ENTRY_DELETE = 19;

    /**
     * -1 means not chosen yet; onCreate replaces it with ColorUtils' default index. Its name is
     * used as the fallback text when sharing finds nothing to describe.
     */
    int accentColorIndex = -1;
    /**
     * Remembers which sound type (one of the request codes 1 to 3) and which track position a
     * permission round trip is for, across the settings screen and the runtime permission dialog.
     * -1 in both means no request is pending; every dialog branch that cancels resets them.
     */
    private int permissionRequestCode = -1;
    private int permissionItemPosition = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so rapid shuffle or repeat taps replace the message text
     * instead of queuing new toasts.
     */
    private Toast toast = null;
    /**
     * Initial tint colors, replaced by applyToolbarColors. The active color tints play, pause,
     * prev, next, the title and the times, and marks shuffle or repeat when on; the inactive color
     * marks them when off.
     */
    private int activeIconColor = 0xdfffffff;
    private int inactiveIconColor = 0xdfffffff;

    /**
     * Feature switches for the track context menu: buildTrackContextMenu only adds an entry when
     * its switch is on, and onContextItemSelected checks the same switch again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Visibility the next blink tick will give the current time label; the tick flips it
     * afterwards.
     */
    private boolean timeVisible = false;
    /**
     * Created on the thread that constructs the activity, so work posted from the track info task
     * callbacks runs on the UI thread.
     */
    private final Handler handler = new Handler();
    private View trackInfoView;
    /**
     * Set from the default display in onCreate; stays -1 if no display is returned.
     */
    private int displayRotation = -1;   // current display rotation
    /**
     * Filled from the AutoPlayTrack intent extra in onCreate; whichever of onServiceConnected and
     * refreshAdapter first has both a playlist and the service consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;     // track index to play once service and adapter are ready

    /**
     * True when the track resource arrays must be expanded by the playlist manager rather than
     * built directly; decides the load path in onCreate, the reload in onRestart and the save in
     * onStop, and is kept across recreation.
     */
    private boolean playlistExpandable;

    /**
     * The list shown by the adapter. It is replaced by the service's own instance when the service
     * already holds the same list, and by the manager's list when a load or expand broadcast
     * arrives.
     */
    private Playlist playlist;
    /**
     * Last swatch color given to onToolbarSwatchReady, used as the controls bar background.
     */
    private int toolbarColor;

    /**
     * View references looked up lazily by the setters. onStop clears seekBar and trackTitleView so
     * they are looked up again; a cleared trackTitleView also tells updateSeekBar to refresh the
     * title.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Values shown by the track info dialog. onSaveInstanceState stores them and onCreate restores
     * them, so onPrepareDialog can refill a dialog the system shows again after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. Non-null means the progress dialog is running; it is
     * saved under "GettingTrackInfo", and a restored value makes onCreate load the playlist with
     * maximum age 0.
     */
    AudioItem pendingItem;
    /**
     * Running info lookup, kept so cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    LoaderTask pendingTask;
    /**
     * Compared against a live stream's uri by isNewBadHtml; saved and restored with instance
     * state. volatile makes writes from another thread visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Last text passed to setTrackTitle, saved with instance state and compared with the no_track
     * string when playback stops.
     */
    private String statusText;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private boolean needsInitialPlay;    // we need to start playing, once both recycler view and service are ready
    /**
     * Set while a configuration change is retaining this activity's state.
     */
    private boolean configurationRetained;
    /**
     * Set when a refresh spinner was asked for before the refresh menu item existed;
     * onCreateOptionsMenu then shows the spinner. stopRefreshProgress clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh entry; true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Refresh item found in onCreateOptionsMenu, or null when the entry was removed; the spinner
     * is set on it as an action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while the track info dialog is meant to be visible; cleared by its OK and cancel
     * handlers and saved with instance state.
     */
    boolean showingTrackInfo;

    private LocalBroadcastManager localBroadcastManager;
    private boolean audioCacheBound;
    private AudioCacheService audioCacheService;
    /**
     * audioServiceBound is true between onServiceConnected and unbinding.
     * audioServiceBindRequested stops onStart from binding a second time while a bind is still
     * pending; onStop resets both after unbinding.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBindRequested = false;
    /**
     * Background cache consistency task; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Service instance taken from the binder in onServiceConnected; null until then and again
     * after onDestroy. Almost every playback path checks it for null first.
     */
    private AudioService audioService;
    private CacheListener cacheListener;

    /*
     * Brings the cache status of the playlist's items in line with the
     * cached files and with the state of the player.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads its playlist and services from the
         * worker thread.
         */
        Audio337863 activity;

        /**
         * Walks the playlist and corrects the cache service's per-uri status, returning true when
         * any status or flag was changed so onPostExecute knows to redraw. Returns false at once
         * when there is no playlist or no cache service.
         */
        @Override
        protected final Object doInBackground(Object[] parameters) {
            Playlist currentPlaylist = activity.playlist;
            boolean result = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean enabled = CacheSettings.isEnabled();
                boolean downloadAllowed = CacheSettings.isDownloadAllowed();

                // With a bound player the pass also settles the playing, streaming and paused
                // states; without one, only the pinned and downloaded checks below it run.
                if (activity.audioService != null) {
                    // Playing states only apply when the service is on this same list; for another
                    // list the comparison item is AudioItem.empty() and the current-item block
                    // further down is skipped because playingThisList is false.
                    boolean playingThisList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    String uri;
                    CacheItem.CacheState cacheState;

                    int count = activity.playlist.size();
                    result = false;

                    // The loop checks isCancelled each pass, so an onStop cancel ends it early;
                    // onPostExecute ignores the result of a cancelled run.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            uri = item.uri;
                            boolean current = item.isSame(currentItem);

                            // If the item has (or used to have) any cache status,
                            // ensure that it is consistent with whether the
                            // file actually exists.
                            if (activity.audioCacheService.hasStatus(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                // A pinned item stays pinned only while caching is enabled and its
                                // cached file is still on disk; otherwise the flag is cleared.
                                if (cacheItem.pinned) {
                                    if (! (enabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        result = true;
                                    }
                                }
                                // We thought the item was downloaded, but is it?
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED item whose file is present gets pinned; if the
                                    // file is gone or caching is off it drops back to NONE. Both
                                    // branches count as a change.
                                    if (enabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    result = true;
                                }

                                cacheState = cacheItem.state;

                                // Queued items are handed to the download queue again.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadDefault(item.uri);
                                    }
                                }

                                // Playing/streaming items should change to STOPPED
                                // if they are not the current item.
                                else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING))
                                {
                                    // A PLAYING or STREAMING status is left in place only for the
                                    // current item of this list; every other such item becomes
                                    // STOPPED.
                                    if (!playingThisList || ! current) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // Make sure the current item is correct
                            if (playingThisList && current) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player only the file-existence checks run; QUEUED and playing
                    // states are left as they are.
                    String uri;
                    int count = activity.playlist.size();
                    result = false;

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            uri = item.uri;

                            // If the item has (or used to have) any cache status,
                            // ensure that it is consistent with whether the
                            // file actually exists.
                            if (activity.audioCacheService.hasStatus(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                if (cacheItem.pinned) {
                                    if (! (enabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        result = true;
                                    }
                                }
                                // We thought the item was downloaded, but is it?
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (enabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    result = true;
                                }
                            }
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread; the adapter is redrawn only when the pass changed something and
         * was not cancelled. The cast works because doInBackground always returns a boxed boolean.
         */
        @Override
        protected final void onPostExecute(Object result) {
            if (! isCancelled()) {
                if ((Boolean) result && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     *
     * Responds to PlaylistManagerService broadcasts
     *
     */
    public class PlaylistManagerReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Receives the playlist manager's local broadcasts registered in onStart and installs
            // the playlist it has built.
            String action = intent.getAction();

            if ("com.GalbeNia.ViralSong.Free2018.Audio337863.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out from the previous playlist before it is replaced: false when the
                // service is missing or holds a different list; true when it holds no list or the
                // same one, in which case the loaded list is handed to it below.
                boolean sameServicePlaylist = true;

                if (audioService == null
                        || audioService.getPlaylist() != null && ! audioService.getPlaylist().isSameAs(playlist)) {
                    sameServicePlaylist = false;
                }

                // Modes are read from preferences before the swap, so the loaded list takes the
                // user's stored shuffle and repeat settings rather than whatever the file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();

                // The manager passes its result through this static slot rather than through the
                // intent.
                Playlist loadedPlaylist = Audio337863_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    // Order matters: the sync first carries the service's current track and state
                    // into the new list, then the adapter, icons and saved file are updated from
                    // it.
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Only the LOADED branch saves here; the expand request already asks the
                    // manager to save after expanding.
                    savePlaylistFile();

                    // syncPlaylistWithService can return without handing the list over when the
                    // service holds an unrelated list; this call hands it over whenever the
                    // service was on the previous list or had none.
                    if (sameServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }

                    updateSeekBar();

                    // If the service is paused on this list, the time label starts blinking again.
                    if (audioService != null && isPlayingOurPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            }
            else if ("com.GalbeNia.ViralSong.Free2018.Audio337863.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was saved, so the list is rebuilt from the track resources.
                expandPlaylist();
            }
            else if ("com.GalbeNia.ViralSong.Free2018.Audio337863.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation as for LOADED, except the list is not saved here and the
                // refresh spinner is stopped even when no playlist came back.
                boolean sameServicePlaylist = true;

                if (audioService == null
                        || audioService.getPlaylist() != null && ! audioService.getPlaylist().isSameAs(playlist)) {
                    sameServicePlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio337863_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (sameServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }
                }

                stopRefreshProgress();
            }
            else if ("com.GalbeNia.ViralSong.Free2018.Audio337863.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra holds a PlaylistStatus name; valueOf throws if it holds any
                // other text. Only an expand error has an effect here, stopping the refresh
                // spinner.
                String statusString = intent.getStringExtra("com.GalbeNia.ViralSong.Free2018.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the player's local broadcasts registered in onStart.
            String action = intent.getAction();

            /* Only broadcasts about our own playlist are handled. */
            if (! isPlayingOurPlaylist()) {
                // This also drops every broadcast while the service is not bound, because
                // isPlayingOurPlaylist is false without it.
                return;
            }

            if ("com.GalbeNia.ViralSong.Free2018.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.GalbeNia.ViralSong.Free2018.extra.STATE");
                // The STATE extra must hold an exact PlaybackState name; valueOf throws on null or
                // unknown text.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    // A new track is loading: show its text, show pause, stop any blinking and
                    // reset the bar and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);

                        if (timeBlinker != null && currentTimeView != null) {
                            timeBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // The seek bar reference may have been cleared by onStop, so it is looked
                        // up again.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseVisibility(false);

                        if (timeBlinker != null && currentTimeView != null) {
                            timeBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked on stop unless it already shows the no_track text,
                        // so that text stays visible.
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    case Playing:
                        // updateSeekBar sets the maximum and starts the one-second progress loop.
                        updateSeekBar();
                        updatePlayPauseVisibility(true);

                        if (timeBlinker != null && currentTimeView != null) {
                            timeBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        // Paused: show play and make the time label blink until playback resumes
                        // or stops.
                        updatePlayPauseVisibility(false);

                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Any state change redraws the list so the rows show the new playback state;
                // recyclerView is set in onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.GalbeNia.ViralSong.Free2018.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same units as the seek bar maximum, which
                    // updateSeekBar takes from getDuration.
                    int seekPosition = intent.getIntExtra("com.GalbeNia.ViralSong.Free2018.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.GalbeNia.ViralSong.Free2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.GalbeNia.ViralSong.Free2018.extra.NOW_PLAYING_TEXT");

                // Empty or missing text becomes no_track. When the player is stopped, non-empty
                // text is blanked unless the title already shows no_track.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }

                setTrackTitle(title);
            }
            else if ("com.GalbeNia.ViralSong.Free2018.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.GalbeNia.ViralSong.Free2018.broadcast.ERROR".equals(action)) {
                // Error messages from the player are shown in the title slot.
                String title = intent.getStringExtra("com.GalbeNia.ViralSong.Free2018.extra.ERROR_MESSAGE");

                if (title != null) {
                    setTrackTitle(title);
                }
            }
        }
    }

    /**
     * Each tick toggles the time view between visible and invisible. timeVisible holds the
     * visibility the next tick will apply.
     */
    private BlinkController timeBlinker = new BlinkController(
        new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                    timeVisible = !timeVisible;
                }
            }
        }
    );

    /**
     * Moves the seek bar to the player's position and posts itself again after 1000 ms while the
     * player is playing, so the loop ends on its own once playback stops or pauses. A position of
     * -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    /* And if it's still playing, schedule to change again in one second */
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder carrying the service instance.
            audioService = (AudioService) ((ServiceBinder) binder).reference.get();
            audioServiceBound = true;

            // The bar and buttons are brought up to date at once instead of waiting for the next
            // broadcast.
            updateSeekBar();

            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (timeBlinker != null) {
                    timeBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no list, or an empty one, is given this list. If it already holds
                // the same list, this activity adopts the service's instance so the adapter shows
                // its current track and state. A different list that is playing is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startOffset = 0;
                    audioService.setResumePlayback(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startOffset = 0;
                    audioService.setResumePlayback(false);

                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit autoplay track wins over needsInitialPlay; both are cleared once
                // playback is requested.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    needsInitialPlay = false;
                }
                else if (needsInitialPlay) {
                    playTrack(0);
                    needsInitialPlay = false;
                }
            }

            // Icons follow the stored preferences, whichever list the service holds.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService field keeps its last value.
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            // On connection the cache service is given its data file and asked to prefetch the one
            // for this list.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).reference.get();
            audioCacheBound = true;
            audioCacheService.setCurrent("audio_cache.dat");
            audioCacheService.prefetch("Audio337863_cache.dat");
        }

        @Override public void onServiceDisconnected(ComponentName name) {
            // Drops the cache listener along with the bound flag.
            audioCacheBound = false;
            cacheListener = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Views are looked up right after this call, so the layout must be in place once it
        // returns.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio337863_activity_title);

        // The music controls are inflated into the stub once; with NO_ID the inflated view keeps
        // whatever id its layout gives it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields for updatePlayPauseVisibility; all six transport
        // buttons send clicks to onClick, which tells them apart by view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton control = (ImageButton) findViewById(R.id.prev);
        if (control != null) {
            control.setOnClickListener(this);
        }

        control = (ImageButton) findViewById(R.id.next);
        if (control != null) {
            control.setOnClickListener(this);
        }

        control = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (control != null) {
            control.setOnClickListener(this);
        }

        control = (ImageButton) findViewById(R.id.indicator_repeat);
        if (control != null) {
            control.setOnClickListener(this);
        }

        // The recycler view is required: later code calls it without null checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
// use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColorIndex == -1) {
            accentColorIndex = ColorUtils.getDefaultIndex(this);
        }

        boolean gettingTrackInfo = false;

        // Restores the state saved by onSaveInstanceState under the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A restored pending item means an info lookup was running when the activity was
            // destroyed; onPrepareDialog starts it again when the progress dialog is shown.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                // The saved status text goes straight back into the title view.
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the intent has no AutoPlayTrack extra, which disables autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        // Cleared here, so in this path only autoPlayTrack can start playback on its own.
        needsInitialPlay = false;

        // When the manager is already loading or expanding, nothing new is started; its broadcast
        // will deliver the list to PlaylistManagerReceiver.
        if (! Audio337863_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio337863_track_types, R.array.Audio337863_track_files
            );

            if (playlistExpandable) {
                // The refresh entry is kept in the options menu for expandable lists.
                needRefreshAction = true;
                // An expandable list is loaded from file: maximum age 0 while the track info
                // dialog or its lookup is being restored, otherwise one day.
                startPlaylistLoad(showingTrackInfo || gettingTrackInfo ? 0 : AlarmManager.INTERVAL_DAY);
            }
            else {
                // Non-expandable lists are built directly from the four track arrays. Path and id
                // match the ones expandPlaylist uses, with the class name as the id, so both
                // routes give the same values.
                Playlist.Builder builder = new Playlist.Builder(this);
                String cacheName = "Audio337863" + "/" + "playlist_815813_719572_337863";

                builder.path = cacheName;
                Playlist.Builder trackBuilder = builder.addTracks(this,
                    R.array.Audio337863_track_files,
                    R.array.Audio337863_track_titles,
                    R.array.Audio337863_track_descriptions,
                    R.array.Audio337863_track_types
                );

                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // The built list starts with the stored shuffle and repeat modes.
                trackBuilder.playlistMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                // Installs the adapter, restores the scroll position and may start autoplay if the
                // service is already bound.
                refreshAdapter();
            }
        }
        else {
            // Only a fresh start works out the flags; after recreation the restored values are
            // kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio337863_track_types, R.array.Audio337863_track_files
                );

                needRefreshAction = playlistExpandable;
            }

            if (Audio337863_PlaylistManager.isExpanding(this)) {
                // While expanding, the refresh spinner is shown, or deferred until the menu
                // exists.
                updateRefreshMenuItem();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take the foreground color from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the two track info dialogs; any other id is left to the base class.
        Dialog result = null;

        switch (id) {
            case TRACK_INFO_DIALOG: {
                LayoutInflater li = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = li.inflate(R.layout.audio_track_info, null);

                result = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clearing the flag on OK or cancel stops the dialog from being
                            // restored after recreation.
                            showingTrackInfo = false;
                        }
                    }
                ).setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }
                ).create();

                break;
            }

            case TRACK_INFO_PROGRESS_DIALOG: {
                // Indeterminate progress dialog shown while a lookup runs; the lookup itself
                // starts in onPrepareDialog.
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);

                pd.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            /*
                             * Cancel the getting track info task.
                             */
                            if (pendingTask != null) {
                                // Cancelling the dialog cancels the lookup and forgets the item;
                                // removeDialog makes the next showDialog build a fresh dialog.
                                pendingTask.cancel(true);
                                pendingTask = null;
                                pendingItem = null;
                                removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                            }
                        }
                    }
                );

                result = pd;
                break;
            }

            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    @Override
    protected void onDestroy() {
        // Cancels any running info lookup and drops the service reference; unbinding is done in
        // onStop.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before each showing: fills the info dialog from the trackInfo fields, or starts the
        // lookup for the progress dialog.
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            // Only fills while showingTrackInfo is true and the view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    // An empty title shows the track_has_no_title text instead.
                    if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                    else {
                        textView.setText(trackInfoTitle);
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View divider = trackInfoView.findViewById(R.id.artist_line);
                TextView valueView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each optional section (artist, album, year, listener stats, description) hides
                // its heading, divider and value together when its text is null or empty, so no
                // bare headings appear; the same pattern repeats for every section below.
                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (valueView != null) {
                        valueView.setText(trackInfoArtist);
                        valueView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (valueView != null) {
                        valueView.setText(trackInfoAlbum);
                        valueView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear == null || trackInfoYear.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (valueView != null) {
                        valueView.setText(trackInfoYear);
                        valueView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (valueView != null) {
                        valueView.setText(trackInfoShoutcast);
                        valueView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (valueView != null) {
                        valueView.setText(trackInfoDescription);
                        valueView.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a posted runnable so layout has
                        // measured the content first; this only runs when a description is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        }
        else if (id == TRACK_INFO_PROGRESS_DIALOG) {
            // The item set by the context menu or restored from saved state; null means there is
            // nothing to look up.
            final AudioItem item = pendingItem;

            if (item != null) {
                // Live streams get listener statistics from StreamInfoTask when isNewBadHtml
                // accepts the uri; otherwise the dialog shows only the item's own title and
                // description.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask.Callback callback = new StreamInfoTask.Callback() {
                            @Override
                            public void onStreamInfo(ListenerStats stats) {
                                showTrackInfo(item, stats);
                            }
                        };

                        StreamInfoTask task = new StreamInfoTask(callback);
                        pendingTask = task;
                        task.execute(new String[] { item.uri });
                    }
                    else {
                        showTrackInfo(item, ListenerStats.none());
                    }
                }
                else {
                    pendingItem = item;
                    // Non-stream items get tag metadata through a LoaderTask callback. The
                    // callback posts its UI work to handler, so it works whichever thread the task
                    // calls it on.
                    LoaderTask.Callback callback = new LoaderTask.Callback() {
                        @Override
                        public void onTrackInfo(final String title, final String artist, final String album, final String year) {
                            pendingTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                            // A missing or empty tag title falls back to the
                                            // item's own title; listener stats are blanked for
                                            // files.
                                            trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                            trackInfoArtist = artist;
                                            trackInfoAlbum = album;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(TRACK_INFO_DIALOG);
                                        }
                                    }
                                );
                            }
                        }
                    };

                    // Bundled assets are opened through the asset manager, prefixed with the
                    // playlist's audio folder when one is set; for example folder "music" and uri
                    // "a.mp3" open "music/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        pendingTask = task;

                        try {
                            String assetName = item.uri;

                            if (playlist.audioFolder != null && !"".equals(playlist.audioFolder)) {
                                assetName = playlist.audioFolder + "/" + assetName;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(assetName);
                            task.execute(new AssetFileDescriptor[] { afd });
                        }
                        catch (IOException exception) {
                            // If the asset cannot be opened, the lookup is dropped and the dialog
                            // shows the item's basic info instead.
                            exception.printStackTrace();

                            pendingTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, ListenerStats.none());
                                        }
                                    }
                                );
                            }
                        }
                    }
                    else {
                        // Any other uri is read by UriInfoTask.
                        UriInfoTask task = new UriInfoTask(callback);
                        pendingTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
            }
            else {
                // Without an item the progress dialog is removed in a posted runnable and the
                // error is logged.
                if (handler != null) {
                    handler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                            }
                        }
                    );
                }

                Analytics.logAction("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is pinned to the toolbar with its icon, or removed when sharing is off.
        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh entry exists only when needRefreshAction is set; if a refresh started before
        // the menu existed, the spinner is attached now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                updateRefreshMenuItem();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same container as onCreate does.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Playlist.PlaylistMode playlistMode;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId()) {
            case R.id.refresh: {
                // The scroll position is saved first, so refreshAdapter can restore it once the
                // expanded list arrives.
                savePlaylistPosition();
                expandPlaylist();

                Analytics.logEvent("Audio", "Refresh", "Audio337863");
                Analytics.logAction("Audio", "Refresh", null);
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    // Stop is sent as a start command carrying the service's own stop action.
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            }

            case R.id.share: {
                // Share text comes from the player when it has a current track: the listening_to
                // text around its now-playing title, with the item's uri appended when shareable.
                // Otherwise the local list's current item is described, and as a last resort the
                // accent color name is used.
                String lastPlayed = "";

                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        lastPlayed = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.hasShareableUri()) {
                            if (lastPlayed.length() > 0) {
                                lastPlayed += " ";
                            }
                            lastPlayed += currentItem.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // describeNowPlaying already wraps its text in the listening_to string.
                    lastPlayed = describeNowPlaying(playlist.getCurrentItem());
                }

                if (lastPlayed.length() == 0) {
                    lastPlayed = getString(R.string.listening_to, ColorUtils.getName(this, accentColorIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, lastPlayed);
                startActivity(shareIntent);
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    // Repeat entries need a playlist; without one they fall through to the base
                    // class.
                    applyRepeatMode(repeatMode, null);
                }
                else {
                    handled = false;
                }

                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    applyRepeatMode(repeatMode, null);
                }
                else {
                    handled = false;
                }

                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    applyRepeatMode(repeatMode, null);
                }
                else {
                    handled = false;
                }

                break;
            }

            case R.id.shuffle_mode_off: {
                // The shuffle entries apply the mode and then leave handled false, so
                // super.onOptionsItemSelected still receives the item.
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
                applyShuffleMode(playlistMode, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                playlistMode = Playlist.PlaylistMode.SHUFFLE;
                applyShuffleMode(playlistMode, null);
                handled = false;
                break;
            }

            default: {
                handled = false;
                break;
            }
        }

        if (! handled) {
            // Unhandled items return whatever the base class returns.
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the stored shuffle mode, and below the stored
        // repeat mode; repeat defaults to the off entry.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position, player state and current track before the screen loses focus.
        savePlaylistPosition();
        // configurationRetained is cleared here and set again by
        // onRetainCustomNonConfigurationInstance.
        configurationRetained = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(android.os.Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists react here: after the ad refresh, an EXPANDED status triggers a
        // fresh expand and a SAVED status reloads the file with a one-day maximum age. Other
        // statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio337863_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(AlarmManager.INTERVAL_DAY);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys must match the ones onCreate reads back.
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read live from the dialog view while it is showing; otherwise the
        // last stored value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Re-read on each start so preference changes take effect.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds once: the requested flag blocks a second bind while the first is pending. Binding
        // does not deliver the intent's action to onStartCommand; PLAYER_TYPE is set to 0.
        if (! audioServiceBound && ! audioServiceBindRequested) {
            audioServiceBindRequested = true;
            Intent intent = new Intent("com.GalbeNia.ViralSong.Free2018.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.GalbeNia.ViralSong.Free2018.extra.PLAYER_TYPE", 0);

            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null; onStop unregisters it and
        // nulls the field, so start and stop stay paired.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.GalbeNia.ViralSong.Free2018.broadcast.STATE_CHANGED");
            filter.addAction("com.GalbeNia.ViralSong.Free2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.GalbeNia.ViralSong.Free2018.broadcast.POSITION_CHANGED");
            filter.addAction("com.GalbeNia.ViralSong.Free2018.broadcast.TRACK_CHANGED");
            filter.addAction("com.GalbeNia.ViralSong.Free2018.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.GalbeNia.ViralSong.Free2018.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.GalbeNia.ViralSong.Free2018.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.GalbeNia.ViralSong.Free2018.Audio337863.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.GalbeNia.ViralSong.Free2018.Audio337863.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.GalbeNia.ViralSong.Free2018.Audio337863.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.GalbeNia.ViralSong.Free2018.Audio337863.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.GalbeNia.ViralSong.Free2018.Audio337863.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings the controls up to date; if the service is not bound yet the seek bar is disabled
        // until onServiceConnected.
        updateSeekBar();
    }

    /** Called when the activity is no longer visible. */
    @Override
    protected void onStop() {
        super.onStop();

        /* Save the playlist if it's expandable and we're not currently expanding. */
        if (playlistExpandable) {
            // Saves the expandable list unless the manager is already saving or expanding it.
            if (! Audio337863_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }

        // Cancels the cache pass so it cannot touch the adapter after the screen is hidden.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds only when bound and resets both flags, so the next onStart binds again.
        if (audioServiceBound) {
            unbindService(playbackConnection);
            audioServiceBound = false;
            audioServiceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so they are looked up again; a null trackTitleView also makes
        // the next updateSeekBar refresh the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int rgbColor, int inverseRgbColor) {
        // -1 means the swatch gave no color; the controls bar keeps its background in that case.
        if (rgbColor != -1) {
            toolbarColor = rgbColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        // The inverse color becomes the icon color; -1 falls back to the toolbar theme.
        applyToolbarColors(inverseRgbColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            // Play hands this activity's list to the service, replacing whatever it was playing,
            // and starts at the list's current index, or 0 when there is no list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startOffset = 0;
                    Intent startIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());

                    startIntent.putExtra("com.GalbeNia.ViralSong.Free2018.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.GalbeNia.ViralSong.Free2018.extra.PLAYER_TYPE", 0);

                    startService(startIntent);
                    Analytics.logEvent("Audio", "Play", "Audio337863");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                // When the service is on this list, previous and next go to the player; otherwise
                // only the local list's cursor moves and the list redraws, without starting
                // playback.
                if (isPlayingOurPlaylist()) {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(previousIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingOurPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between sequential and shuffle and shows a toast with
                // the new mode.
                if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    applyShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
                // with a toast at each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF: {
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the local list, updates the icon and stores the
     * mode in preferences, which getRepeatMode reads as the main source. commit writes
     * synchronously.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies a shuffle mode to both lists, reshuffling each when shuffle is chosen, then updates
     * the icon and stores the mode in preferences.
     */
    private void applyShuffleMode(Playlist.PlaylistMode playlistMode, String message) {
        if (playlist != null) {
            playlist.playlistMode = playlistMode;

            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = playlistMode;

            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                // The service's list is shuffled only when its order differs from the local list's
                // order as judged by hasSameOrder, so a list that already matches is not shuffled
                // a second time.
                boolean sameList = (playlist != null ? servicePlaylist.hasSameOrder(playlist) : false);

                if (! sameList) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(playlistMode);

        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Empty messages are ignored; otherwise the single shared Toast gets the new text and is shown
     * again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handles the track context menu: the group id names the action and the item id is the
        // track position.
        boolean result = true;

        int position = item.getItemId();

        // An item id of -1 carries no position, so the item goes straight to the base class.
        if (position != -1) {
            switch (item.getGroupId()) {
                case MENU_ENTRY_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            // Only the item is recorded and the progress dialog shown;
                            // onPrepareDialog starts the lookup.
                            pendingItem = audioItem;
                            showDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }

                    break;
                }

                case MENU_ENTRY_RINGTONE: {
                    // Ringtone, notification and alarm take two steps: the write-settings
                    // permission (checked from API 23), then the storage permission in
                    // setRingtoneWithPermission.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(RINGTONE_PERMISSION_REQUEST_CODE, position);
                        }
                        else {
                            requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST_CODE, position);
                        }
                    }

                    break;
                }

                case MENU_ENTRY_NOTIFICATION_SOUND: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(NOTIFICATION_PERMISSION_REQUEST_CODE, position);
                        }
                        else {
                            requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST_CODE, position);
                        }
                    }

                    break;
                }

                case MENU_ENTRY_ALARM_SOUND: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(ALARM_PERMISSION_REQUEST_CODE, position);
                        }
                        else {
                            requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST_CODE, position);
                        }
                    }

                    break;
                }

                case MENU_ENTRY_SHARE: {
                    Intent intent = null;
                    String text = null;

                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);

                            if (audioItem != null) {
                                text = describeNowPlaying(audioItem);

                                // Falls back to the accent color name if the description comes
                                // back empty.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                        ColorUtils.getName(this, accentColorIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }

                    break;
                }

                case MENU_ENTRY_CACHE_AND_PLAY_NOW: {
                    // Downloads a cacheable, non-stream track and plays it when done. The PLAY
                    // intent carries the index, playlist id, manager prefix, title and a nested
                    // PendingIntent that reloads the saved playlist, so the player can rebuild the
                    // list even if this activity is gone.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null && audioItem.isCacheable() && ! audioItem.type.isLiveStream()) {
                            // Separate request codes keep the two PendingIntents distinct, since
                            // the platform matches PendingIntents by request code and intent but
                            // not by extras.
                            int requestCode = RequestCodes.next();
                            Playlist myPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.GalbeNia.ViralSong.Free2018.audio.action.PLAY",
                                null, this, AudioService.class);

                            playIntent.putExtra("com.GalbeNia.ViralSong.Free2018.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.GalbeNia.ViralSong.Free2018.extra.PLAYER_TYPE", 0);

                            if (myPlaylist != null) {
                                playIntent.putExtra("com.GalbeNia.ViralSong.Free2018.extra.PLAYLIST_ID", myPlaylist.id);
                            }

                            playIntent.putExtra("com.GalbeNia.ViralSong.Free2018.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio337863_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.GalbeNia.ViralSong.Free2018.extra.TITLE", title);
                            }

                            Intent playlistLoadIntent =
                                Audio337863_PlaylistManager.createLoadIntent(this, "Audio337863_playlist.json");
                            playIntent.putExtra(
                                "com.GalbeNia.ViralSong.Free2018.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                    this,
                                    RequestCodes.next(),
                                    playlistLoadIntent,
                                    0
                                )
                            );

                            PendingIntent intent = PendingIntent.getService(this, requestCode,
                                playIntent, 0);

                            if (intent != null) {
                                // A bound cache service takes the request directly; otherwise a
                                // DOWNLOAD intent with autoplay starts the service.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, intent);
                                }
                                else {
                                    Intent serviceIntent = new Intent("com.GalbeNia.ViralSong.Free2018.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                    serviceIntent.putExtra("com.GalbeNia.ViralSong.Free2018.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.GalbeNia.ViralSong.Free2018.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.GalbeNia.ViralSong.Free2018.extra.AUTOPLAY_INTENT", intent);
                                    startService(serviceIntent);
                                }

                                Analytics.logEvent("Audio", "Play", "Audio337863");
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;
                }

                case MENU_ENTRY_CACHE: {
                    // Queues the default download for a cacheable, non-stream track, through the
                    // bound service or a DOWNLOAD intent without autoplay.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null && audioItem.isCacheable() && ! audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadDefault(audioItem.uri);
                            }
                            else {
                                Intent serviceIntent = new Intent("com.GalbeNia.ViralSong.Free2018.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                                serviceIntent.putExtra("com.GalbeNia.ViralSong.Free2018.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.GalbeNia.ViralSong.Free2018.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }

                    break;
                }

                case MENU_ENTRY_CLEAR: {
                    // Clearing needs the bound cache service; it cancels the track's download.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    break;
                }

                case MENU_ENTRY_PLAY_NOW:
                case MENU_ENTRY_PLAY_NEXT: {
                    // Play now and play next both start the chosen track immediately.
                    playTrack(position);
                    Analytics.logEvent("Audio", "Play", "Audio337863");
                    break;
                }

                case MENU_ENTRY_PAUSE: {
                    // Pause and stop apply only when the service is on this list and the chosen
                    // row is its current track.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.startOffset = 0;
                        audioService.setResumePlayback(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(pauseIntent);
                    }

                    break;
                }

                case MENU_ENTRY_STOP: {
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.startOffset = 0;
                        audioService.setResumePlayback(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                        startService(stopIntent);
                    }

                    break;
                }

                case MENU_ENTRY_PLAY_FROM_BEGINNING: {
                    if (audioService != null && playlist != null) {
                        boolean reset = false;

                        // For the current track the player seeks to 0 and the stored position is
                        // reset; for any other track only the stored position is reset. The list
                        // redraws when either happens.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                            audioService.startOffset = 0;
                            audioService.setResumePlayback(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(playlist.getUri(position), 0);
                            }
                            reset = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getUri(position), 0);
                            reset = true;
                        }

                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }

                case MENU_ENTRY_DELETE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            // Deletes the cached file through the bound service, or asks the cache
                            // service to do it with a DELETE intent.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(audioItem.uri);
                                break;
                            }

                            Intent serviceIntent = new Intent("com.GalbeNia.ViralSong.Free2018.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.GalbeNia.ViralSong.Free2018.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                            break;
                        }
                    }

                    break;
                }

                default: {
                    // Groups not handled here go to the base class.
                    result = super.onContextItemSelected(item);
                    break;
                }
            }
        }
        else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio337863_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public final void onTrackClicked(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        Analytics.logEvent("Audio", "Play", "Audio337863");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private void setTrackTitle(String title) {
        // Records the text in statusText for saving and for the stop checks, then looks the view
        // up again if onStop cleared it.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void updatePlayPauseVisibility(boolean playing) {
        // Pause is shown only when playing and the service is on this list; in every other case
        // play is shown.
        boolean ourPlaylist = playing && isPlayingOurPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (ourPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (ourPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.PlaylistMode shuffleMode) {
        // Shuffle on tints the button with the active color; other modes restore the plain shuffle
        // drawable tinted with the inactive color.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            switch (shuffleMode) {
                case SHUFFLE: {
                    button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SEQUENTIAL: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both
        // tinted active; OFF and any other mode use the plain drawable tinted inactive.
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);

        if (button != null) {
            switch (repeatMode) {
                case ONE_TRACK: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
                    button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case OFF: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // Layout that supplies every view id this activity looks up.
        setContentView(R.layout.audio_main);
    }

    private void setCurrentTimeText(String text) {
        // Both time setters look their view up lazily and do nothing if it is missing.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void applyToolbarColors(int foregroundColor) {
        // -1 takes the text color of the toolbar theme; if no theme is set, the previous active
        // color is kept. Any other value becomes the active color directly.
        if (foregroundColor == -1) {
            int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                foregroundColor = ThemeAttrs.getTextColor(ThemeAttrs.obtainStyle(this, toolbarTheme));
                activeIconColor = foregroundColor;
            }
        }
        else {
            activeIconColor = foregroundColor;
        }

        // The inactive color is the theme's secondary color derived from the active one, or the
        // active color itself when no toolbar theme is set.
        inactiveIconColor = activeIconColor;
        int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveIconColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.obtainStyle(this, toolbarTheme), activeIconColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);

        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);

        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
        // switch them to active when their mode is on.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView imageView2 = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView2 != null) {
            imageView2.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }
    }

    private SharedPreferences getPlayerPreferences() {
        // One private preferences file under a fixed name holds the shuffle and repeat modes.
        return getSharedPreferences("com.GalbeNia.ViralSong.Free2018.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name wins, defaulting to SEQUENTIAL when nothing is stored; valueOf throws on a
     * stored name that is not a mode. Without preferences the mode comes from the local list, then
     * the service, then SEQUENTIAL.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode shuffleMode = null;
        SharedPreferences preferences = getPlayerPreferences();

        if (preferences != null) {
            String stateString = preferences.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name());
            shuffleMode = Playlist.PlaylistMode.valueOf(stateString);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.playlistMode;
            }
            else {
                if (audioService != null) {
                    shuffleMode = audioService.getPlaylistMode();
                }
                else {
                    shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    /**
     * Same lookup order as getShuffleMode, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getPlayerPreferences();

        if (preferences != null) {
            String stateString = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(stateString);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                }
                else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    /**
     * Moves the local cursor, reads the item through the adapter and, when both the item and the
     * service exist, hands the service this list and sends PLAY with the index. Without the
     * service only the cursor moves.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;

        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startOffset = 0;
                audioService.setResumePlayback(false);

                Intent playIntent = new Intent(
                    audioService.getPlayAction(), null, this, audioService.getClass()
                );
                playIntent.putExtra("com.GalbeNia.ViralSong.Free2018.extra.TRACK_INDEX", index);

                startService(playIntent);
                // Clearing the title view makes the next updateSeekBar refresh the title from the
                // new track.
                trackTitleView = null;

                // If not yet bound, the play intent is also used to bind; otherwise the controls
                // are updated at once.
                if (! audioServiceBound) {
                    audioServiceBindRequested = true;
                    bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int stringId;

        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE: {
                stringId = R.string.ringtone;
                break;
            }

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringId);
    }

    /**
     * Records the pending request, then asks the user. OK opens the system write-settings page for
     * this package and the answer returns through onActivityResult with code 50; cancel or
     * dismissal clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemPosition) {
        permissionRequestCode = requestCode;
        permissionItemPosition = itemPosition;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                // Click listener for the OK/Cancel buttons
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.GalbeNia.ViralSong.Free2018"));
                            startActivityForResult(intent, WRITE_SETTINGS_MODIFY_REQUEST_CODE);
                            break;
                        }

                        case DialogInterface.BUTTON_NEGATIVE: {
                            permissionRequestCode = -1;
                            permissionItemPosition = -1;
                            break;
                        }

                        default: {
                            permissionRequestCode = -1;
                            permissionItemPosition = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                // Listener for when the dialog is cancelled
                @Override
                public void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    permissionItemPosition = -1;
                }
            }
        );
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so this returns true.
     */
    private boolean canWriteSettings() {
        boolean canWrite;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        else {
            canWrite = true;
        }

        return canWrite;
    }

    private boolean isPhoneCapable() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as phone-capable; only PHONE_TYPE_NONE rules the
        // device out.
        boolean isPhone = (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return isPhone;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        // The permission is checked again with canWriteSettings rather than trusting resultCode;
        // if granted, the pending request continues with the storage permission step.
        if (requestCode == WRITE_SETTINGS_MODIFY_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionItemPosition != -1) {
                    setRingtoneWithPermission(permissionRequestCode, permissionItemPosition);
                }
            }
            else {
                permissionRequestCode = -1;
                permissionItemPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener
    ) {
        // The same click listener serves both buttons; its which argument tells them apart.
        android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);

        alertDialogBuilder
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener);

// create alert dialog
        android.support.v7.app.AlertDialog alertDialog = alertDialogBuilder.create();

// show it
        alertDialog.show();
    }

    /**
     * Second permission step. Without storage permission it either explains first or asks
     * directly, and the answer arrives in onRequestPermissionsResult under the same request code.
     * With permission already granted the sound is set at once and the pending request cleared.
     */
    private void setRingtoneWithPermission(int requestCode, final int itemPosition) {
        permissionRequestCode = requestCode;
        permissionItemPosition = itemPosition;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
// Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        // Click listener for the OK/Cancel buttons
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    // Uses the stored request code, which equals requestCode as
                                    // long as nothing else changed it while the dialog was open.
                                    ActivityCompat.requestPermissions(Audio337863.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                    break;
                                }

                                case DialogInterface.BUTTON_NEGATIVE: {
                                    permissionRequestCode = -1;
                                    permissionItemPosition = -1;
                                    break;
                                }

                                default: {
                                    permissionRequestCode = -1;
                                    permissionItemPosition = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        // Listener for when the dialog is cancelled
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            permissionItemPosition = -1;
                        }
                    }
                );
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(
                    this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode
                );
            }
        }
        else {
// Permission has already been granted
            switch (requestCode) {
                case RINGTONE_PERMISSION_REQUEST_CODE: {
                    setRingtoneFor(itemPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case NOTIFICATION_PERMISSION_REQUEST_CODE: {
                    setRingtoneFor(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case ALARM_PERMISSION_REQUEST_CODE: {
                    setRingtoneFor(itemPosition, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionItemPosition = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is checked; the position comes from the stored pending
        // request. The pending request is always cleared afterwards, whether granted or not.
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(permissionItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case NOTIFICATION_PERMISSION_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(permissionItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case ALARM_PERMISSION_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(permissionItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        permissionRequestCode = -1;
        permissionItemPosition = -1;
    }

    private void setRingtoneFor(int itemPosition, int ringtoneType) {
        // Needs mounted external storage, a playlist, a valid index and a non-stream item; a
        // ringtone also needs a phone. Each failure shows its own toast, and success hands the
        // item, its folder and the type to SetRingtoneService.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem =
                    playlist.isValidIndex(itemPosition) ? playlist.getItem(itemPosition) : null;

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName), Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (! isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.GalbeNia.ViralSong.Free2018.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.GalbeNia.ViralSong.Free2018.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                            intent.putExtra("com.GalbeNia.ViralSong.Free2018.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public final void buildTrackContextMenu(ContextMenu menu, int position) {
        // Builds the long-press menu for a row; an invalid index adds nothing. Each entry uses the
        // row position as its item id.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_ENTRY_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is also left out on devices without telephony.
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(MENU_ENTRY_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(MENU_ENTRY_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(MENU_ENTRY_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(MENU_ENTRY_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /*
     * Hands a freshly loaded playlist to the audio service, carrying over the
     * current track and player state from the service's own playlist.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Without a service or a new list nothing happens; the list is handed over whenever the
        // service exists.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.trace();

                // When called from PlaylistManagerReceiver, playlist already refers to
                // newPlaylist, so this compares the service's list with the new one. A match skips
                // the index carry-over.
                if (! servicePlaylist.matches(playlist)) {
                    // A different list in the service is left alone and not replaced.
                    if (! servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // The service's own index is trusted only when it points at the item the
                    // player reports as current; otherwise that item is searched in the new list
                    // by identity and then by uri, giving -1 when it is absent.
                    if (index == -1 || ! AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // Only a valid index is applied; otherwise the new list keeps its own cursor.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes the player's state, so rows and saved state show it.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startOffset = 0;
        }
    }

    private boolean cachedFileExists(String fileName) {
        // False with no cache service or an empty name; otherwise the service turns the name into
        // a path and the file is checked on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private void updateSeekBar() {
        // The seek bar is looked up on each call, which restores it after onStop cleared it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Active only when the service is on this list. The maximum is the track duration, the
            // progress and times are set, a -1 position or duration shows 0:00, and the one-second
            // updater is posted while playing.
            if (audioService != null && isPlayingOurPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is refreshed only when the cached title view was cleared.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String text;
                    int position = audioService.getCurrentPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }

                    setCurrentTimeText(text);

                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        text = TimeFormatter.format(duration);
                    }
                    else {
                        text = "0:00";
                    }

                    setTotalTimeText(text);

                    /* And if it's still playing, schedule to change again in one second */
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each call. Only user drags act: they seek when the
                // service is on this list, and the time label follows the thumb in any case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio337863.this.audioService != null) {
                            if (isPlayingOurPlaylist()) {
                                Audio337863.this.audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseVisibility(audioService.isPlaying());
            }
            else {
                // Disabled while another list plays or the service is not bound.
                seekBar.setEnabled(false);
            }
        }
    }

    private boolean isPlayingOurPlaylist() {
        // True only when the service is bound and holds the same list as this activity.
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Creates the adapter on first use and afterwards just swaps its playlist, then restores the
     * scroll position saved by savePlaylistPosition.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio337863));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int scrollIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // Autoplay starts only when the player is stopped, or paused on another list, since
            // the condition groups as stopped or (paused and not ours). For example, a player
            // paused on this list is left paused; autoPlayTrack is cleared either way.
            if (autoPlayTrack >= 0) {
                boolean isOurPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !isOurPlaylist) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (needsInitialPlay) {
                // needsInitialPlay works the same way with track 0.
                boolean isOurPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && ! isOurPlaylist) {
                    playTrack(0);
                }
            }
            else {
                // Reached when neither autoplay nor the initial play applies.
                return; // do not reset needsInitialPlay
            }

            needsInitialPlay = false;
        }
    }

    private void savePlaylistPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored, or 0 when none is fully visible; the player
            // state and current track are stored with it. Nothing is saved before the layout
            // manager exists.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /*
     * Asks the playlist manager to load the saved playlist.
     */
    private void startPlaylistLoad(long maxAgeMillisecs) {
        // The manager loads the named file if it is younger than the maximum age, in milliseconds,
        // and answers with LOADED or NOT_LOADED; NOT_LOADED leads to expandPlaylist.
        Intent intent = new Intent("com.GalbeNia.ViralSong.Free2018.Audio337863.PlaylistManager.action.LOAD",
            null, this, Audio337863_PlaylistManager.class);
        intent.putExtra("com.GalbeNia.ViralSong.Free2018.PlaylistManager.extra.FILENAME", "Audio337863_playlist.json");
        intent.putExtra("com.GalbeNia.ViralSong.Free2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /*
     * Asks the playlist manager to expand the playlist from the track resources.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.GalbeNia.ViralSong.Free2018.Audio337863.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio337863_PlaylistManager.class);

        // The manager is seeded with an empty list carrying the same path, id and stored modes
        // that onCreate uses, so the expanded list matches a directly built one.
        Playlist.Builder builder = new Playlist.Builder(this);
        String cacheName = "Audio337863" + "/" + "playlist_815813_719572_337863";

        builder.path = cacheName;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playlistMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // The seed goes into the static slot before the request is sent, so it is in place when
        // the manager handles EXPAND.
        Audio337863_PlaylistManager.setCurrentPlaylist(builder.build());

        // The manager fills the list from these four resource arrays and, with
        // SAVE_AFTER_EXPANDING, saves it to the named file; the refresh spinner then runs until
        // PLAYLIST_EXPANDED or an expand error arrives.
        intent.putExtra("com.GalbeNia.ViralSong.Free2018.PlaylistManager.extra.FILES_RES_ID", R.array.Audio337863_track_files);
        intent.putExtra("com.GalbeNia.ViralSong.Free2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio337863_track_titles);
        intent.putExtra("com.GalbeNia.ViralSong.Free2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio337863_track_descriptions);
        intent.putExtra("com.GalbeNia.ViralSong.Free2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio337863_track_types);
        intent.putExtra("com.GalbeNia.ViralSong.Free2018.PlaylistManager.extra.FILENAME", "Audio337863_playlist.json");
        intent.putExtra("com.GalbeNia.ViralSong.Free2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshMenuItem();
    }

    private void savePlaylistFile() {
        Intent intent = new Intent("com.GalbeNia.ViralSong.Free2018.Audio337863.PlaylistManager.action.SAVE",
            null, this, Audio337863_PlaylistManager.class);

        intent.putExtra("com.GalbeNia.ViralSong.Free2018.PlaylistManager.extra.FILENAME", "Audio337863_playlist.json");
        // The list travels to the manager through the static slot; only the file name goes in the
        // intent.
        Audio337863_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            // Removes the spinner action view and cancels any deferred spinner request.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        startProgressWhenReady = false;
    }

    private void updateRefreshMenuItem() {
        // Shows the spinner now if the menu item exists; otherwise the flag defers it until
        // onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.audio_refresh_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Builds "Title (Artist, Album, Year)" from whichever parts are present, appends the uri when
     * shareable and wraps the result in the listening_to string. For example title "Song", no
     * artist, album "Hits", year "1999" gives "Song (Hits, 1999)". Without a title only the uri is
     * used; the wrapper is applied even to empty text.
     */
    private String describeNowPlaying(AudioItem audioItem) {
        String text = "";

        if (audioItem != null) {
            String title = audioItem.title;

            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean isArtist = (artist != null && artist.length() > 0);
                boolean isAlbum =  (album != null && album.length() > 0);
                boolean isYear =   (year != null && year.length() > 0);

                if (isArtist || isAlbum || isYear) {
                    title += " (";

                    if (isArtist) {
                        title += artist;

                        if (isAlbum) {
                            title += ", " + album;
                        }

                        if (isYear) {
                            title += ", " + year;
                        }
                    }
                    else {
                        if (isAlbum) {
                            title += album;

                            if (isYear) {
                                title += ", " + year;
                            }
                        }
                        else if (isYear) {
                            title += year;
                        }
                    }

                    title += ")";
                }

                if (audioItem.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += audioItem.uri;
                }

                text = title;
            }
            else {
                String url = audioItem.uri;

                if (url != null && url.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }

        text = getString(R.string.listening_to, text);
        return text;
    }

    void showTrackInfo(final AudioItem item, final ListenerStats trackInfo) {
        // Clears the pending lookup and posts the dialog work to the UI thread, since callers may
        // come from a task callback.
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(TRACK_INFO_PROGRESS_DIALOG);

                        // Real statistics, anything other than ListenerStats.none(), add the
                        // server title after two line breaks and five lines: online or offline
                        // status from a non-zero status value, current and unique listeners, peak,
                        // maximum and bitrate.
                        if (trackInfo != null && trackInfo != ListenerStats.none()) {
                            String eol = System.getProperty("line.separator");
                            trackInfoTitle = item.title;

                            if (trackInfo.getServerTitle().length() > 0) {
                                trackInfoTitle += eol;
                                trackInfoTitle += eol;
                                trackInfoTitle += trackInfo.getServerTitle();
                            }

                            String status = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                            String current = getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                            String peak = getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                            String maximum = getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                            String bitrate = getString(R.string.metadata_bitrate, trackInfo.bitrate);
                            trackInfoShoutcast = status + eol + current + eol + peak + eol + maximum + eol + bitrate;
                        }
                        else {
                            trackInfoTitle = item.title;
                            trackInfoShoutcast = "";
                        }

                        // Stream info has no tags, so artist, album and year are blanked and the
                        // scroll offset starts at the top.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(TRACK_INFO_DIALOG);
                        Analytics.logAction("Audio", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                    }
                }
            );
        }
    }

    private boolean isNewBadHtml(String uri) {
        // True when the uri is non-null and differs from lastBadHtml.
        return (uri != null && ! uri.equals(lastBadHtml));
    }

    /** Drops the track info request once its result has arrived. */
    void clearPendingTrackInfo() {
        pendingTask = null;
        pendingItem = null;
    }
}
