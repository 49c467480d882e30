/*
 * Shows a list of audio tracks in a RecyclerView and controls playback by sending action intents
 * to a bound AudioService. The service reports its state back as local broadcasts, which update
 * the title, seek bar and play/pause buttons. The playlist is either built straight from resource
 * arrays or loaded, expanded and saved through Audio361125_PlaylistManager; that manager's
 * broadcasts replace the shown playlist and hand it to the service. Context menu entries can set a
 * track as ringtone, notification or alarm sound once permissions are granted, share it, show its
 * details in a dialog, or drive the cache service. Shuffle and repeat modes persist in shared
 * preferences, and the receivers exist only between onStart and onStop.
 */
package com.GalbeNia.ViralSong.Free2018;

import android.Manifest;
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

/**
 * The activity implements the adapter's click and context-menu callbacks itself.
 * refreshPlaylistView passes this activity to the AudioListAdapter as its context and as both
 * listeners.
 */
public class Audio361125
        extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ItemContextMenuListener {
    /**
     * Last valid toolbar background reported to onToolbarSwatchReady; it is also painted onto the
     * music controls layout.
     */
    private int toolbarColor;
    private static final boolean enabledByDefault = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable delegates
     * to it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Obtained in onCreate, before onStart registers the three receivers with it; broadcasts sent
     * through it stay inside the app's process.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Cancelled and dropped in onStop; once it is cancelled, onPostExecute ignores its result.
     */
    private CacheSyncTask cacheTask;
    // bound audio cache service
    private AudioCacheService audioCacheService;
    /**
     * Set and cleared by cacheConnection. A disconnect clears this flag and cacheListener but
     * leaves audioCacheService assigned.
     */
    private boolean cacheBound;

    /**
     * Content view of the track info dialog. It is inflated once in onCreateDialog and filled in
     * onPrepareDialog, and onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's text, saved and restored across recreation;
     * showTrackInfo resets it to 0 for each newly shown track.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the info dialog. A null or empty entry hides that row, except the title,
     * which falls back to a placeholder string. Each one is saved in onSaveInstanceState under a
     * key of the same name.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Starts at -1 and is passed to AppInfo.getAppName when fallback share text is built.
     */
    int lastSelectedTrack = -1;
    /**
     * Item whose details are being fetched; it is non-null while the progress dialog is up.
     * onSaveInstanceState parcels it, so a recreated activity treats the fetch as pending.
     */
    AudioItem trackInfoItem;
    /**
     * Background loader for the info dialog. It is cancelled when the progress dialog is cancelled
     * or the activity is destroyed, and cleared once its result is shown.
     */
    LoaderTask trackInfoTask;
    /**
     * A URI for which stream info is not fetched (see isNewTrackInfoHtml). Being volatile, a write
     * from any thread is visible to the UI thread. It is saved and restored with the instance
     * state.
     */
    volatile String lastBadHtml;

    /**
     * True if expanding the default playlist is possible and necessary.
     */
    private boolean playlistExpandable;
    /**
     * Start playing the first track once the playlist and the service are ready.
     */
    private boolean autoPlayFirst;

    /**
     * True while the track info dialog is open. The dialog's OK and cancel handlers clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Set in onRetainCustomNonConfigurationInstance, that is, during a configuration change, and
     * cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Records that the refresh spinner was requested before the menu item existed;
     * onCreateOptionsMenu applies the spinner once the item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for expandable
     * playlists and survives recreation through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * The refresh menu item, or null when the menu has not been built yet or the item was removed.
     * updateRefreshAction and hideRefreshAction swap its action view.
     */
    private MenuItem refreshItem;

    // handles the list of track items
    protected RecyclerView playlistView;
    /**
     * Kept so savePlaylistPosition can read, and refreshPlaylistView can restore, the first fully
     * visible row.
     */
    protected LinearLayoutManager playlistLayoutManager;
    /**
     * Playlist shown in the list. Manager broadcasts replace it. onServiceConnected swaps in the
     * service's own instance when both describe the same list, so the activity and the service
     * then work on one object.
     */
    private Playlist playlist;

    private CacheListener cacheListener;

    /**
     * Used to post dialog work to the UI thread, because loader callbacks and failure paths may
     * run elsewhere.
     */
    private final Handler mainHandler;
    private int displayRotation;

    /**
     * Last text put in the title label. It is saved with the instance state and compared against
     * the "no track" string to decide whether a stopped player blanks the title.
     */
    private String statusText;

    private AudioService audioService;
    /**
     * bindSeekBar looks this up again each time, and onStop nulls it; a null seek bar also ends
     * progressUpdater's rescheduling.
     */
    private SeekBar seekBar;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is consumed
     * once, by refreshPlaylistView or onServiceConnected, whichever first has both a playlist and
     * a service.
     */
    private int autoPlayTrack;

    /**
     * The setters below look these labels up lazily. onStop clears titleView, and playTrackAt
     * clears it too, so the title is fetched and refreshed again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Only one of play and pause is visible at a time, as chosen by updatePlayPauseButtons.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType;
    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast;
    /**
     * Tint for the main controls and time labels. applyThemeColors(-1) in onCreate replaces it,
     * and it is replaced again when the toolbar swatch arrives.
     */
    private int accentColor;
    /**
     * Tint for the inactive shuffle and repeat indicators, derived from accentColor through the
     * theme's secondary color.
     */
    private int dimColor;
    /**
     * serviceBinding is set when bindService is called, and serviceBound when the connection
     * arrives. onStart binds only when both are false, which prevents a second bind while one is
     * pending.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * These four flags gate the context menu entries and their handlers. The ringtone entry also
     * needs a phone radio (see hasTelephony).
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    /**
     * When false, onCreateOptionsMenu removes the share item from the toolbar menu.
     */
    private boolean shareMenuEnabled;

    // stores the requested ringtone kind (1, 2 or 3) while waiting for a permission
    private int pendingRingtoneType;
    // stores the track index while waiting for a permission
    private int pendingTrackIndex;

    private boolean blinkState;
    private BlinkController blinker;

    {
        // Instance initializer that runs before each constructor body: stream player type, every
        // track action enabled, and -1 for "none" in the index fields.
        playerType = PlayerType.STREAM;
        serviceBound = false;
        serviceBinding = false;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        shareMenuEnabled = true;
        // toggles the current time label while paused
        blinkState = false;
        // Each tick shows the label if blinkState was true and then flips the flag, so successive
        // ticks alternate visible and invisible. Ticks before setCurrentTimeText has looked the
        // label up do nothing.
        blinker = new BlinkController(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility((blinkState) ? View.VISIBLE
                            : View.INVISIBLE);
                    blinkState = !blinkState;
                }
            }
        });
        // The no-argument Handler binds to the Looper of the thread that constructs the activity,
        // which is the main thread, so runnables posted to it run on the UI thread.
        mainHandler = new Handler();
        displayRotation = -1;
        autoPlayTrack = -1;
        toast = null;

        // Provisional tints; applyThemeColors in onCreate overwrites both before the controls are
        // painted.
        accentColor = 0xdfffffff;
        dimColor = 0xdfffffff;

        // -1 in both fields means no ringtone request is waiting. Every path that finishes or
        // abandons a request sets both back to -1.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Fixed category under which this screen reports to Analytics; the title comes from the
     * activity's string resource.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio361125_activity_title);
    }

    @Override
    protected void setContentView() {
        // Called by the superclass to install the layout that holds the recycler, the controls
        // stub and the ad container.
        setContentView(R.layout.audio_main);
    }

    /**
     * Implements {@code View.OnClickListener}.
     */
    @Override
    public void onClick(View v) {
        // Null views are ignored, and the control is told apart by its view id. Play, pause and
        // stop do nothing until the service is connected.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Hands this playlist to the service first, so the TRACK_INDEX in the PLAY intent
                // refers to it. The index is the playlist's current one, or 0 when there is no
                // playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startOffset = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra(
                            "com.GalbeNia.ViralSong.Free2018.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.GalbeNia.ViralSong.Free2018.extra.PLAYER_TYPE",
                            0);
                    startService(intent);
                    Analytics.trackEvent("Audio", "Play", "Audio361125");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, it moves the track itself. Otherwise only
                // the local cursor moves, and the list is redrawn to show the new selection
                // without starting playback.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Same split as for previous: the service advances when it plays this playlist;
                // otherwise the cursor moves with reason MANUAL and only the list is redrawn.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two modes; any mode other than SEQUENTIAL switches back to
                // SEQUENTIAL. The toast text names the new state.
                Playlist.PlaylistMode mode = getPlaylistMode();
                if (mode == Playlist.PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(
                            Playlist.PlaylistMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(
                            Playlist.PlaylistMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; for example, two
                // taps from OFF give ALL_TRACKS.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Implements {@code AudioListAdapter.ItemClickListener}.
     */
    @Override
    public void onTrackClicked(int position) {
        // The adapter may report a negative position, for instance for a row with no valid index;
        // such clicks are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        Analytics.trackEvent("Audio", "Play", "Audio361125");
    }

    /**
     * Implements {@code AudioListAdapter.ItemContextMenuListener}.
     */
    @Override
    public void buildTrackContextMenu(ContextMenu menu, int position) {
        // Each entry uses its group id as the action code read back in onContextItemSelected, and
        // the track position as its item id. Nothing is added for an invalid position, and the
        // track-info entry (group 6) is offered only when the item exists.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a phone radio as well as the flag; the notification, alarm
            // and share entries depend only on their flags.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position,
                        Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position,
                        Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position,
                        Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position,
                        Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position that buildTrackContextMenu gave the entry; -1
        // means the item did not come from a track entry.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Stores the item and shows the progress dialog; onPrepareDialog then starts the fetch for
        // trackInfoItem.
        if (groupId == 6) {
            // show the track info
            if (playlist != null) {
                AudioItem selected = playlist.getItem(position);
                if (selected != null) {
                    trackInfoItem = selected;
                    showDialog(GETTING_TRACK_INFO_DIALOG);
                }
            }
            return true;
        }
        // Each listed case that breaks reaches the final return true, so a known group counts as
        // handled even when its conditions fail. Only unknown groups go to the superclass.
        switch (groupId) {
            // Kinds 1 to 3 first need WRITE_SETTINGS on API 23 and later. Without it, the settings
            // screen is requested, and the kind and position wait in the pending fields until
            // onActivityResult.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        saveTrackWithPermission(1, position);
                    } else {
                        requestWriteSettingsForTrack(1, position);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        saveTrackWithPermission(2, position);
                    } else {
                        requestWriteSettingsForTrack(2, position);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        saveTrackWithPermission(3, position);
                    } else {
                        requestWriteSettingsForTrack(3, position);
                    }
                    return true;
                }
                break;
            case 4:
                if (shareEnabled) {
                    // Shares plain text built from the item's title, artist, album, year and
                    // shareable URI. If that text comes out empty, the app-name text is used
                    // instead.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null) {
                            String text = buildNowPlayingText(selected);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, lastSelectedTrack));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Downloads the track and then plays it. The PLAY intent, wrapped in a PendingIntent,
            // goes to the cache service to be fired later; it carries the index, player type 0,
            // the playlist id and manager prefix, any title, and a load PendingIntent for the
            // saved playlist file. Live streams and non-cacheable items are skipped.
            case 11:
                // download the track and play it when done
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(position);
                    if ((selected != null) && selected.isCacheable() && !selected.type.isLiveStream()) {
                        // Each PendingIntent here takes its own request code from
                        // RequestCodes.next().
                        int requestCode = RequestCodes.next();
                        Playlist list = playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.GalbeNia.ViralSong.Free2018.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.GalbeNia.ViralSong.Free2018.extra.TRACK_INDEX",
                                position);
                        playIntent.putExtra("com.GalbeNia.ViralSong.Free2018.extra.PLAYER_TYPE", 0);
                        if (list != null) {
                            playIntent.putExtra("com.GalbeNia.ViralSong.Free2018.extra.PLAYLIST_ID",
                                    list.id);
                        }
                        playIntent.putExtra("com.GalbeNia.ViralSong.Free2018.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio361125_PlaylistManager.getPrefsName());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.GalbeNia.ViralSong.Free2018.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio361125_PlaylistManager.createLoadIntent(this,
                                "Audio361125_playlist.json");
                        playIntent.putExtra("com.GalbeNia.ViralSong.Free2018.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // Without a PendingIntent there is nothing to hand the cache service, so a
                        // toast is shown and the download is not started.
                        if (service == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // Uses the bound cache service directly when it is available. Otherwise
                        // the same request goes out as a DOWNLOAD intent carrying the autoplay
                        // extras, which starts the cache service.
                        if (audioCacheService != null) {
                            audioCacheService.download(selected.uri, false, true, service);
                        } else {
                            Intent intent = new Intent("com.GalbeNia.ViralSong.Free2018.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.GalbeNia.ViralSong.Free2018.extra.FROM_URI",
                                    selected.uri);
                            intent.putExtra("com.GalbeNia.ViralSong.Free2018.extra.AUTOPLAY",
                                    true);
                            intent.putExtra("com.GalbeNia.ViralSong.Free2018.extra.AUTOPLAY_INTENT",
                                    service);
                            startService(intent);
                        }
                        Analytics.trackEvent("Audio", "Play", "Audio361125");
                        return true;
                    }
                }
                break;
            case 12:
                // download the track
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(position);
                    // Download only, with the same cacheable and non-live checks. The bound
                    // service is used when present, otherwise a DOWNLOAD intent with AUTOPLAY
                    // false.
                    if ((selected != null) && selected.isCacheable() && !selected.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadDefault(selected.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.GalbeNia.ViralSong.Free2018.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.GalbeNia.ViralSong.Free2018.extra.FROM_URI",
                                selected.uri);
                        intent.putExtra("com.GalbeNia.ViralSong.Free2018.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; there is no intent fallback for it.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem selected = playlist.getItem(position);
                    if (selected != null) {
                        audioCacheService.cancelDownload(selected.uri);
                        return true;
                    }
                }
                break;
            case 14:
            // Both groups simply play the chosen track, the same as a row click.
            case 15:
                playTrackAt(position);
                Analytics.trackEvent("Audio", "Play", "Audio361125");
                return true;
            case 16:
                // Pause, and stop below, act only when the chosen position is the current track of
                // the playlist the service is playing. Resume is turned off and the start offset
                // cleared first.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                    audioService.startOffset = 0;
                    audioService.setResumePlayback(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case 17:
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                    audioService.startOffset = 0;
                    audioService.setResumePlayback(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case 18:
                // rewind the track to the start
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.startOffset = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                // delete the cached file
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(position);
                    if (selected != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(selected.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.GalbeNia.ViralSong.Free2018.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.GalbeNia.ViralSong.Free2018.extra.FROM_URI",
                                selected.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;
            // Groups this activity does not know, including system ones, go to the superclass.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters in onCreate. Views and listeners come first, then saved state, then the
        // playlist, which may use the restored track-info flags, then the theme colors.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio361125_activity_title);

        // add and assign handlers to the player controls
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated view's own id unchanged instead of assigning a new one. If
            // inflation yields nothing, the stub is hidden.
            controlsStub.setInflatedId(ViewStub.NO_ID);
            View view = controlsStub.inflate();
            if (view == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only if not already cached, and each gets this activity's onClick.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // setup the recycler view and layout manager
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        // Row content changes do not resize the RecyclerView, so the view can skip relayout of
        // itself when the adapter changes.
        playlistView.setHasFixedSize(true);
        // use a linear layout manager
        playlistLayoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(playlistLayoutManager);

        // True when a track info dialog was open or its fetch was still running when the activity
        // was last saved.
        boolean trackInfoPending;
        // Restores what onSaveInstanceState wrote. A parcelled trackInfoItem means a fetch was in
        // progress, so it also counts as pending.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(
                    "ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(
                    "LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable(
                    "GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(
                    "TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString(
                    "TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString(
                    "TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString(
                    "TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString(
                    "TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString(
                    "TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt(
                    "TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restores the status text into the title label right away, before the service
            // reconnects.
            if (statusText != null) {
                setTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Extra from the launching intent; -1 when absent. It is consumed later, once both the
            // playlist and the service exist.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayFirst = false;

        // While the manager is idle, an expandable playlist is loaded through it, and a fixed one
        // is built here directly from resource arrays. While it is busy, its broadcasts will
        // supply the playlist.
        if (!Audio361125_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio361125_track_types,
                    R.array.Audio361125_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A track info dialog that was open, or a fetch that was pending, forces a max age
                // of 0; otherwise the saved file is reused if it is younger than a day.
                boolean stale = (
                        showingTrackInfo ||
                        trackInfoPending);
                loadPlaylistIfStale((stale) ? 0 : PLAYLIST_LOADER_MAX_AGE);
            } else {
                // Fixed playlist: the path, files, titles, descriptions and types come from
                // resources, and the modes from preferences. The class name is the id that later
                // isSameAs checks compare.
                Playlist.Builder builder =
                        new Playlist.Builder(this);
                builder.path = "Audio361125/playlist_815813_719572_361125";
                Playlist.Builder resourceBuilder = builder
                        .addTracks(
                                this,
                                R.array.Audio361125_track_files,
                                R.array.Audio361125_track_titles,
                                R.array.Audio361125_track_descriptions,
                                R.array.Audio361125_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.playlistMode = getPlaylistMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        } else {
            // A recreated activity keeps the restored expandable and refresh flags. Only a fresh
            // start recomputes them. If an expansion is running, the spinner is shown or deferred.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio361125_track_types,
                        R.array.Audio361125_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio361125_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation.
        WindowManager wm =
                (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the accent from the toolbar theme, because the swatch
        // has not been reported yet.
        applyThemeColors(-1);
    }

    /**
     * Seeds the manager with a playlist built without tracks but with this activity's path, id and
     * modes. It then starts EXPAND with the resource array ids and the file to save to afterwards.
     * The refresh spinner runs until an EXPANDED or error broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.GalbeNia.ViralSong.Free2018.Audio361125.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio361125_PlaylistManager.class);

        Playlist.Builder builder =
                new Playlist.Builder(this);
        builder.path = "Audio361125/playlist_815813_719572_361125";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playlistMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio361125_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra(
                "com.GalbeNia.ViralSong.Free2018.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio361125_track_files);
        intent.putExtra(
                "com.GalbeNia.ViralSong.Free2018.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio361125_track_titles);
        intent.putExtra(
                "com.GalbeNia.ViralSong.Free2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio361125_track_descriptions);
        intent.putExtra(
                "com.GalbeNia.ViralSong.Free2018.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio361125_track_types);
        intent.putExtra(
                "com.GalbeNia.ViralSong.Free2018.PlaylistManager.extra.FILENAME",
                "Audio361125_playlist.json");
        intent.putExtra(
                "com.GalbeNia.ViralSong.Free2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        updateRefreshAction();
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAge milliseconds.
     * The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
     * triggers expandPlaylist.
     */
    private void loadPlaylistIfStale(long maxAge) {
        Intent intent = new Intent(
                "com.GalbeNia.ViralSong.Free2018.Audio361125.PlaylistManager.action.LOAD",
                null,
                this,
                Audio361125_PlaylistManager.class);
        intent.putExtra(
                "com.GalbeNia.ViralSong.Free2018.PlaylistManager.extra.FILENAME",
                "Audio361125_playlist.json");
        intent.putExtra(
                "com.GalbeNia.ViralSong.Free2018.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio361125_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // reload the playlist if it is older than a day
                loadPlaylistIfStale(PLAYLIST_LOADER_MAX_AGE);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable(
                    "GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown; otherwise the
        // last value is not saved.
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(
                        "TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean(
                "StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean(
                "NeedRefreshAction", needRefreshAction);
        outState.putBoolean(
                "PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        // Binds the player service and registers the three local receivers. The receivers exist
        // only while the activity is started, because onStop unregisters and nulls them.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // bind to the audio player service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent(
                    "com.GalbeNia.ViralSong.Free2018.audio.action.START", null, this, AudioService.class);
            intent.putExtra(
                    "com.GalbeNia.ViralSong.Free2018.extra.PLAYER_TYPE", 0);
            bindService(
                    intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when null, which onStop ensures, so every start registers
        // exactly one of each.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.GalbeNia.ViralSong.Free2018.broadcast.STATE_CHANGED");
            intentFilter.addAction(
                    "com.GalbeNia.ViralSong.Free2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.GalbeNia.ViralSong.Free2018.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.GalbeNia.ViralSong.Free2018.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.GalbeNia.ViralSong.Free2018.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.GalbeNia.ViralSong.Free2018.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.GalbeNia.ViralSong.Free2018.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                        ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.GalbeNia.ViralSong.Free2018.Audio361125.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.GalbeNia.ViralSong.Free2018.Audio361125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.GalbeNia.ViralSong.Free2018.Audio361125.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.GalbeNia.ViralSong.Free2018.Audio361125.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.GalbeNia.ViralSong.Free2018.Audio361125.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(
                        playlistReceiver, intentFilter);
            }
        }

        // Refreshes the seek bar and labels from the service if it is already connected; otherwise
        // the seek bar is disabled until onServiceConnected.
        bindSeekBar();
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Disconnects from services, clears references to receivers and views,
     * and saves the playlist if necessary.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The playlist file is written only when the manager is not already saving or expanding
        // it.
        if (playlistExpandable) {
            if (!Audio361125_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding resets both flags, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                    audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                    ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                    playlistReceiver);
            playlistReceiver = null;
        }
        // Cleared so the next bindSeekBar or setTitleText looks the views up again; a null seekBar
        // also ends progressUpdater.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Recorded so the activity can tell a configuration change apart from a real exit; onPause
        // clears it again.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG:
                // The view is kept in trackInfoView, so onPrepareDialog and onSaveInstanceState
                // can reach its fields and scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case GETTING_TRACK_INFO_DIALOG:
                // Indeterminate progress dialog shown while a track info loader runs. Cancelling
                // it stops the loader and removes the dialog, so the next request builds a fresh
                // one.
                ProgressDialog prog = new ProgressDialog(this);
                prog.setMessage(
                        getString(R.string.getting_track_info));
                prog.setIndeterminate(true);
                prog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a running loader is cancelled; once a result has arrived,
                        // showTrackInfo has already cleared the task and removed this dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                dialog = prog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    String titleText;
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleText = trackInfoTitle;
                    } else {
                        titleText = getString(R.string.track_has_no_title);
                    }
                    title.setText(titleText);
                }
                // Artist, album, year, shoutcast and description rows follow one pattern: heading,
                // divider line and text are shown together when the text is non-empty, and all
                // hidden otherwise.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out;
                        // scrolling immediately would be clamped to the old content height.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            // Live streams query stream statistics. Assets are read through an
            // AssetFileDescriptor, and other URIs through UriInfoTask. Each callback ends in
            // showTrackInfo.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A URI equal to lastBadHtml skips the network query, and the dialog shows the
                    // item with no statistics.
                    if (isNewTrackInfoHtml(item.uri)) {
                        trackInfoItem = item;

                        StreamInfoTask.Callback listener =
                                new StreamInfoTask.Callback() {
                                    @Override
                                    public void onStreamInfo(ListenerStats stats) {
                                        showTrackInfo(item, stats);
                                    }
                                };

                        StreamInfoTask loaderTask = new StreamInfoTask(listener);
                        trackInfoTask = loaderTask;
                        loaderTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, ListenerStats.none());
                    }
                } else {
                    trackInfoItem = item;

                    LoaderTask.Callback listener =
                            new LoaderTask.Callback() {
                        @Override
                        public void onTrackInfo(String title, String artist, String album, String year) {
                            showTrackInfo(item, ListenerStats.none());
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String path = item.uri;
                            // Assets live under the playlist's audio folder when one is set; for
                            // example, folder "music" and uri "a.mp3" open "music/a.mp3".
                            String assetsFolder = playlist.audioFolder;
                            if ((assetsFolder != null) && (!"".equals(assetsFolder))) {
                                path = assetsFolder + "/" + path;
                            }
                            AssetFileDescriptor assetFd = getAssets().openFd(path);
                            assetInfoTask.execute(assetFd);
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                                        showTrackInfo(item, ListenerStats.none());
                                    }
                                });
                            }
                        }
                    } else {
                        UriInfoTask infoTask = new UriInfoTask(listener);
                        trackInfoTask = infoTask;
                        infoTask.execute(item.uri);
                    }
                }
            } else {
                // No item to query, for example after a cancel cleared it: the progress dialog is
                // dropped and an error toast is shown.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                            Toast.makeText(Audio361125.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
                Analytics.logAction("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Returns false for a null URI or one equal to lastBadHtml; for such URIs no stream info is
     * fetched, and the analytics label says so.
     */
    private boolean isNewTrackInfoHtml(final String uri) {
        return ((uri != null) && (!uri.equals(lastBadHtml)));
    }

    /**
     * Callable from any thread, because the UI work is posted to mainHandler. The task and item
     * are cleared first, so the progress dialog's cancel handler finds nothing left to cancel.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    String title;
                    String shoutcastStatus;
                    // Stats are compared by identity with ListenerStats.none(). Only real stats
                    // add the description and the listener and bitrate lines.
                    if ((stats != null) && (stats != ListenerStats.none())) {
                        String sep = System.getProperty("line.separator");
                        if (stats.getServerTitle().length() > 0) {
                            // With a server title the dialog title becomes item title, a blank
                            // line, then server title; for "Radio" and "Live now" that is "Radio",
                            // two separators, then "Live now".
                            title = item.title + sep + sep + stats.getServerTitle();
                        } else {
                            title = item.title;
                        }
                        // Any non-zero status counts as online. The lines below add current and
                        // unique listeners, then peak, maximum and bitrate, each on its own line.
                        String status = (
                            getString((stats.status != 0) ?
                                    R.string.metadata_status_online :
                                    R.string.metadata_status_offline));
                        shoutcastStatus = status + sep
                                + getString(R.string.metadata_current_listeners,
                                stats.currentListeners, stats.uniqueListeners) + sep
                                + getString(R.string.metadata_peak_listeners,
                                stats.peakListeners) + sep
                                + getString(R.string.metadata_max_listeners,
                                stats.maxListeners) + sep
                                + getString(R.string.metadata_bitrate,
                                stats.bitrate);
                    } else {
                        title = item.title;
                        shoutcastStatus = "";
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcastStatus;

                    // Artist, album and year are reset to empty strings, so onPrepareDialog hides
                    // those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio361125.this.showDialog(TRACK_INFO_DIALOG);

                    // The label depends on whether the item's URI is the one stored in
                    // lastBadHtml.
                    String label = (isNewTrackInfoHtml(item.uri) ?
                            "Valid 7.html" : "Invalid 7.html");
                    Analytics.logAction("Audio", "Show Track Info", label);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu submenu;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.PlaylistMode mode = getPlaylistMode();
                item = submenu.findItem((mode == Playlist.PlaylistMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                // Starts from the OFF entry; ONE_TRACK and ALL_TRACKS pick their own entries, and
                // any other mode leaves OFF checked.
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Applies the toolbar colors to the music controls.
     */
    @Override
    protected void onToolbarSwatchReady(int backColor, int textColor) {
        // -1 marks a missing background swatch: the controls keep their background, but the text
        // color is still applied.
        boolean backColorValid = (backColor != -1);
        if (backColorValid) {
            toolbarColor = backColor;

            LinearLayout controlsLayout =
                    (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Resource-defined class names of the activities that may act as this screen's parent.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * -1 means take the text color from the theme's toolbar style; when getResourceId returns 0,
     * the accent stays as it was. Play, pause, previous, next and the time and title labels get
     * the accent, and the shuffle and repeat indicators get dimColor.
     */
    private void applyThemeColors(int currentColor) {
        if (currentColor == -1) {
            int id = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if (id != 0) {
                accentColor = ThemeAttrs.getTextColor(ThemeAttrs.obtainStyle(this, id));
            }
        } else {
            accentColor = currentColor;
        }

        // dimColor falls back to the accent itself when there is no toolbar theme to derive a
        // secondary color from.
        dimColor = accentColor;
        int id = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (id != 0) {
            dimColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.obtainStyle(this, id), accentColor);
        }

        ImageView button = (ImageView)findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView view = (TextView)findViewById(R.id.track_title);
        if (view != null) {
            view.setTextColor(accentColor);
        }
        view = (TextView)findViewById(R.id.time_current);
        if (view != null) {
            view.setTextColor(accentColor);
        }
        button = (ImageView)findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        view = (TextView)findViewById(R.id.time_total);
        if (view != null) {
            view.setTextColor(accentColor);
        }
    }

    /**
     * Sets the total track duration label.
     *
     * @param time the value to display
     */
    private void setTotalTimeText(String time) {
        // These three label setters look the view up once and cache it; they do nothing if the
        // layout has no such view.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Sets the current track position label.
     *
     * @param time the value to display
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Sets the track title label to indicate the current status.
     *
     * @param title the status text to display
     */
    private void setTitleText(String title) {
        // Stored even when the view is missing, so the text still reaches onSaveInstanceState and
        // is restored in onCreate.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void showToast(String message) {
        // Null or empty messages are dropped. The same Toast is re-shown with new text, so quick
        // toggles do not stack up several toasts.
        if ((message != null) && (message.length() > 0)) {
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
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        String text;
        boolean match = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                match = true;
                break;
            case R.id.refresh:
                // Saves the scroll position before expanding, so the rebuilt list can return to
                // the same row.
                savePlaylistPosition();

                expandPlaylist();

                Analytics.trackEvent("Audio", "Refresh", "Audio361125");
                Analytics.logAction("Audio", "Refresh", null);

                match = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                match = true;
                break;
            // These two cases leave match false, so the superclass also receives the item after
            // the mode is set.
            case R.id.shuffle_mode_off:
                setPlaylistMode(
                        Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(
                        Playlist.PlaylistMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat entries change the mode only when a playlist exists; without one they
                // fall through to the superclass.
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.OFF, null);
                    match = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK, null);
                    match = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS, null);
                    match = true;
                }
                break;
            case R.id.share:
                text = "";
                // Prefers the service's now-playing text, unless it is the "no track" placeholder,
                // and appends the current item's shareable URI. Without service playback it uses
                // the playlist's current item, and if the text is still empty, the app-name
                // fallback.
                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if ((playlist != null) &&
                        (playlist.getCurrentIndex() != -1)) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AppInfo.getAppName(this, lastSelectedTrack));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(intent);
                match = true;
                break;
            default:
                break;
        }
        if (!match) {
            match = super.onOptionsItemSelected(item);
        }
        return match;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Turns service broadcasts into UI updates. Broadcasts are dropped unless the service plays
     * this activity's playlist, so events from another list do not touch these controls.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.GalbeNia.ViralSong.Free2018.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra(
                        "com.GalbeNia.ViralSong.Free2018.extra.STATE");
                // The STATE extra holds a PlaybackState constant name, converted back with
                // valueOf.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing resets the seek bar and current time to zero and stops the pause
                    // blink. The pause button already shows, because playback is about to start.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // On Playing, bindSeekBar resets the duration and restarts the one-second
                        // progress updates, which stop whenever the service is not playing.
                        bindSeekBar();
                        updatePlayPauseButtons(true);
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Paused shows the play button and starts blinking the current time;
                        // Playing, Preparing and Stopped stop the blink and leave the label
                        // visible.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // Stopped can arrive after onStop nulled seekBar, so the bar is looked up
                        // again before being reset to 0.
                        if (seekBar == null) {
                            seekBar =
                                    (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared on stop unless it already shows the "no track"
                        // placeholder.
                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so the rows reflect the new playback state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.GalbeNia.ViralSong.Free2018.broadcast.POSITION_CHANGED".equals(action)) {
                int position;

                // Positions are applied only while a seek bar is bound. The extra is in the same
                // units as the bar's max, which bindSeekBar set from the service's duration.
                if (seekBar != null) {
                    position = intent.getIntExtra("com.GalbeNia.ViralSong.Free2018.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.GalbeNia.ViralSong.Free2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra(
                        "com.GalbeNia.ViralSong.Free2018.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the "no track" placeholder. When the service is stopped and
                // the title is not already that placeholder, the title is blanked instead.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) &&
                        !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTitleText(text);
            } else if ("com.GalbeNia.ViralSong.Free2018.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.GalbeNia.ViralSong.Free2018.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.GalbeNia.ViralSong.Free2018.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTitleText(text);
                }
            }
        }
    }

    /**
     * Builds "title (artist, album, year)", leaving out missing parts, then appends any shareable
     * URI and wraps the result in the listening_to string. For example, title "Song", artist "A"
     * and year "1999" give "Song (A, 1999)". An untitled item uses its URI alone.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // A space separates the title part from the URI only when there is a title part
                // before it.
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                nowPlaying = title;
            } else {
                // Without a title the URI is used, and if that is empty as well, listening_to is
                // formatted with an empty string.
                String path = item.uri;
                if ((path != null) && (path.length() > 0)) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Handles the playlist manager's results. A loaded or expanded playlist replaces the shown one
     * with the stored modes kept, a missing saved file starts an expansion, and an expansion error
     * stops the spinner.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if ("com.GalbeNia.ViralSong.Free2018.Audio361125.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, because it compares the service's list
                // with the old playlist. No service playlist at all also counts as the same.
                boolean samePlaylist = false;
                if (audioService != null) {
                    samePlaylist = ((audioService.getPlaylist() == null) ||
                            audioService.getPlaylist().isSameAs(playlist));
                }
                // keep the saved repeat and shuffle modes on the new playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                Playlist list = Audio361125_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    // Carries the service's current track and state into the new list before the
                    // view is rebuilt, so the highlighted row stays right.
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saves the freshly loaded playlist back to its file through the manager.
                    savePlaylistFile();

                    // samePlaylist can only be true when audioService is non-null, so the service
                    // is always present here.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }

                    bindSeekBar();
                    // A paused service resumes blinking, because the bindSeekBar just before may
                    // have reset the controls.
                    if (audioService != null) {
                        if (isPlayingPlaylist() &&
                                (audioService.getState() == AudioService.PlaybackState.Paused)) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.GalbeNia.ViralSong.Free2018.Audio361125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.GalbeNia.ViralSong.Free2018.Audio361125.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = false;
                if (audioService != null) {
                    samePlaylist = ((audioService.getPlaylist() == null) ||
                            audioService.getPlaylist().isSameAs(playlist));
                }
                // keep the saved repeat and shuffle modes on the new playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                Playlist list = Audio361125_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }
                }
                // The spinner is hidden even when the manager had no playlist to supply.
                hideRefreshAction();
            } else if ("com.GalbeNia.ViralSong.Free2018.Audio361125.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.GalbeNia.ViralSong.Free2018.Audio361125.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus constant. Only ERROR_EXPANDING changes
                // the UI, by stopping the spinner that expandPlaylist started.
                String value = intent.getStringExtra(
                        "com.GalbeNia.ViralSong.Free2018.PlaylistManager.extra.STATUS");
                if (value != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if ("com.GalbeNia.ViralSong.Free2018.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.GalbeNia.ViralSong.Free2018.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
        }
    }

    /**
     * Returns {@code true} if the cache service has a file for the given cache path.
     */
    private boolean isCachedFilePresent(String filePath) {
        // Maps a cache file name through the service to a path and checks that path on disk. It
        // returns false without a cache service or for a null or empty name.
        return (audioCacheService != null) && (filePath != null) && (filePath.length() > 0)
                && new File(audioCacheService.getFilePath(filePath)).exists();
    }

    /**
     * Reconciles each playlist item's cache state with the files on disk and, when the player is
     * connected, with what it is playing. It returns true if any state changed, and the UI thread
     * then redraws the list.
     */
    final class CacheSyncTask
            extends AsyncTask {
        Audio361125 host;

        @Override
        protected Object doInBackground(Object[] params) {
            // host must be set before execute; the background pass reads its playlist and services
            // directly.
            Playlist list = host.playlist;
            boolean changed = false;

            if ((list != null) &&
                    (host.audioCacheService != null)) {
                // When file checks are disabled, no cached file counts as present, so pinned items
                // lose their flag and downloaded ones fall back to NONE.
                boolean checkFile = CacheSettings.isEnabled();
                boolean download = CacheSettings.isDownloadAllowed();

                if (host.audioService != null) {
                    boolean playingThisList = host.playlist.isSameAs(
                            host.audioService.getPlaylist());
                    // When the service plays another list, an empty item stands in, so no playlist
                    // item is treated as current.
                    AudioItem playing = playingThisList ?
                            host.audioService.getCurrentItem() : AudioItem.empty();
                    int size = host.playlist.size();
                    for (int i = 0; (i < size) && !isCancelled(); ++i) {
                        AudioItem playlistItem = host.playlist.getItem(i);
                        if (playlistItem == null) {
                            continue;
                        }
                        String path = playlistItem.uri;
                        boolean currentItem = playlistItem.isSame(playing);
                        // Only items the cache service already tracks are reconciled; the rest are
                        // skipped.
                        if (host.audioCacheService.hasStatus(path)) {
                            CacheItem item = host.audioCacheService.getCacheItem(path);
                            // A pinned item stays pinned only if file checks are on and its file
                            // exists; otherwise the flag is cleared.
                            if (item.pinned) {
                                if (!(checkFile && host.isCachedFilePresent(item.fileName))) {
                                    host.audioCacheService.setItemFlag(path, false);
                                    changed = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (checkFile && host.isCachedFilePresent(item.fileName)) {
                                    host.audioCacheService.setItemFlag(path, true);
                                } else {
                                    host.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = item.state;
                            // Queued items are downloaded only when the settings allow downloads,
                            // and only if they are cacheable and not live streams.
                            if (download && (state == CacheItem.CacheState.QUEUED)) {
                                if (playlistItem.isCacheable() &&
                                        !playlistItem.type.isLiveStream()) {
                                    host.audioCacheService.downloadDefault(playlistItem.uri);
                                }
                            } else if (
                                    ((state == CacheItem.CacheState.PLAYING) ||
                                            (state == CacheItem.CacheState.STREAMING)) &&
                                            (!playingThisList || !currentItem)) {
                                // A PLAYING or STREAMING mark on anything but the service's
                                // current item of this list is stale and becomes STOPPED.
                                host.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // update the playing state of the service's current item
                        if (playingThisList && currentItem) {
                            if (host.audioService.isPlaying()) {
                                if (host.audioService.isStreaming()) {
                                    host.audioCacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
                                } else {
                                    host.audioCacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (host.audioService.isPaused()) {
                                host.audioCacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player service only the pinned and downloaded states are
                    // reconciled; items that need no change are skipped with continue, so changed
                    // is set only when a flag or state was written.
                    int size = host.playlist.size();
                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem playlistItem = host.playlist.getItem(i);
                        if (playlistItem == null) {
                            continue;
                        }
                        String path = playlistItem.uri;
                        if (host.audioCacheService.hasStatus(path)) {
                            CacheItem item = host.audioCacheService.getCacheItem(path);
                            if (item.pinned) {
                                if (checkFile && host.isCachedFilePresent(item.fileName)) {
                                    continue;
                                }
                                host.audioCacheService.setItemFlag(path, false);
                            } else {
                                if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (checkFile && host.isCachedFilePresent(item.fileName)) {
                                    host.audioCacheService.setItemFlag(path, true);
                                } else {
                                    host.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            // Returns a Boolean object, because this raw AsyncTask passes Object between
            // doInBackground and onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean b = (Boolean)result;
            if (!isCancelled()) {
                if (b.booleanValue() && (host.playlistView != null)) {
                    RecyclerView.Adapter adapter = host.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {}
    }

    /**
     * Selects the track at the given index and asks the service to play it.
     */
    private void playTrackAt(int index) {
        // The index is selected on the playlist even when playback cannot start, so the row
        // highlight still moves.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // Playback needs both an adapter item at the index and a connected service; otherwise only
        // the selection changes.
        AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();
        AudioItem selectedItem = (adapter != null) ? adapter.getItem(index) : null;
        if ((selectedItem == null) || (audioService == null)) {
            return;
        }
        // Hands the playlist to the service with a zero offset and no resume, so the track starts
        // from the beginning.
        audioService.setPlaylist(playlist);
        audioService.startOffset = 0;
        audioService.setResumePlayback(false);
        Intent intent = new Intent(audioService.getPlayAction(), null,
                Audio361125.this, audioService.getClass());
        intent.putExtra("com.GalbeNia.ViralSong.Free2018.extra.TRACK_INDEX", index);
        startService(intent);

        // Clearing titleView makes the next bindSeekBar look the label up again and set it from
        // the new now-playing text.
        titleView = null;
        // If the connection was lost, the PLAY intent is reused to bind again; otherwise the
        // controls are refreshed at once.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            bindSeekBar();
        }
    }

    /**
     * Creates the adapter on the first call and swaps the playlist in later. It then restores the
     * saved scroll row and runs any pending auto-play once a service is connected.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(
                    new AudioListAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_audio361125));
        } else {
            AudioListAdapter alAdapter = (AudioListAdapter)playlistView.getAdapter();
            if (alAdapter != null) {
                alAdapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // The row saved by savePlaylistPosition, or 0 when none is stored.
            int listIndex = prefs.getInt("listIndex", 0);
            if (playlistLayoutManager != null) {
                playlistLayoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null) {
            if (audioService != null) {
                // Auto-play starts only while the service is preparing, or is paused on another
                // playlist. Either way the request is consumed, so it cannot fire again later.
                if(autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSameAs(
                            audioService.getPlaylist());
                    if(audioService.isPreparing() ||
                            (audioService.isPaused() && !samePlaylist)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if(autoPlayFirst) {
                    boolean samePlaylist = playlist.isSameAs(
                            audioService.getPlaylist());
                    if(audioService.isPreparing() ||
                            (audioService.isPaused() && !samePlaylist)) {
                        playTrackAt(0);
                    }
                    autoPlayFirst = false;
                }
            }
        }
    }

    /**
     * Shared preferences file that holds the repeat and shuffle modes, separate from the
     * activity-private file used for the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.GalbeNia.ViralSong.Free2018.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins over the playlist's own mode. A missing key yields SEQUENTIAL.
     */
    private Playlist.PlaylistMode getPlaylistMode() {
        Playlist.PlaylistMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String value = prefs.getString(PREF_PLAYLIST_MODE,
                    Playlist.PlaylistMode.SEQUENTIAL.name());
            mode = Playlist.PlaylistMode.valueOf(value);
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.playlistMode;
            }
            if (audioService != null) {
                return audioService.getPlaylistMode();
            }
            mode = Playlist.PlaylistMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Sets the mode on this playlist, reshuffling it for SHUFFLE, and on the service's playlist.
     * It then updates the indicator, stores the mode and shows the optional toast.
     */
    private void setPlaylistMode(Playlist.PlaylistMode mode, String message) {
        if (playlist != null) {
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist list = (audioService != null) ?
                audioService.getPlaylist() : null;
        if (list != null) {
            list.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                // The service's list is reshuffled only if its order differs from this playlist's,
                // so a list already shuffled above is not shuffled twice.
                if ((playlist == null) || !list.hasSameOrder(playlist)) {
                    list.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so getPlaylistMode sees the new value right away.
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only switches to the accent tint; every other mode
     * restores the shuffle icon in dimColor.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
        ImageButton button =
                (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = dimColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = dimColor;
                    break;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same lookup order as getPlaylistMode: stored preference first, OFF when the key is missing.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String value = prefs.getString(PREF_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(value);
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * The service's repeat mode is set through the service itself, then on this playlist. The mode
     * is then shown, stored with commit and announced if a message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon. ONE_TRACK and ALL_TRACKS use the accent tint, while
     * OFF and unknown modes use dimColor with the plain icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view =
                (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = dimColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = dimColor;
                    break;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Looks the seek bar up again and enables it only while the service plays this activity's
     * playlist. It sets the range from the track duration and starts the one-second progress
     * updates if playing.
     */
    private void bindSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is set only when titleView has been cleared, as after onStop or
                    // playTrackAt, so a newer status text is not overwritten.
                    if (titleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String time;
                    // -1 from the service means no position is known, and the label shows 0:00;
                    // the duration is handled the same way.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        time = TimeFormatter.format(duration);
                    } else {
                        time = "0:00";
                    }
                    setTotalTimeText(time);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while this playlist is playing. The label follows
                // the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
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
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * A true argument shows pause only while the service plays this activity's playlist; otherwise
     * play is shown.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // the pause button replaces the play button while this playlist is playing
        playing = (playing && isPlayingPlaylist());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton =
                    (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs on the seek bar's handler and reposts itself every 1000 ms while the service is
     * playing. It stops when playback stops, the service is gone or seekBar is null.
     */
    private Runnable progressUpdater =
            new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    String time;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        time = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(currentPosition);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Returns {@code true} if the player service is playing this
     * activity's playlist.
     */
    private boolean isPlayingPlaylist() {
        // True only when a service is connected, a playlist exists and isSameAs matches it with
        // the service's list.
        return ((audioService != null) && (playlist != null) &&
                (playlist.isSameAs(audioService.getPlaylist())));
    }

    /**
     * Receives the player service once bindService connects. It adopts or hands over the playlist,
     * runs pending auto-play and refreshes the seek bar, blink and mode indicators.
     */
    private ServiceConnection playerConnection =
            new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder keeps a reference to the service instance; it is read once here and kept
            // in audioService.
            audioService = (AudioService)((ServiceBinder)service).reference.get();
            serviceBound = true;
            bindSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist list = audioService.getPlaylist();
                // If the service already holds a non-empty copy of the same playlist, the activity
                // adopts that instance so both share one cursor. A different non-empty list is
                // left in place.
                if ((list != null) && (list.size() != 0)) {
                    if (playlist.isSameAs(list)) {
                        playlist = list;
                        audioService.startOffset = 0;
                        audioService.setResumePlayback(false);
                        AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(list);
                        }
                    }
                } else {
                    // A service with no playlist or an empty one receives this activity's
                    // playlist, with zero offset and no resume.
                    audioService.setPlaylist(playlist);
                    audioService.startOffset = 0;
                    audioService.setResumePlayback(false);
                }

                // The auto-play request from the launching intent is consumed here when it has not
                // already been used.
                if(autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if(autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service. On connect it selects the shared cache file and prefetches this
     * screen's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).reference.get();
            cacheBound = true;
            audioCacheService.setCurrent("audio_cache.dat");
            audioCacheService.prefetch("Audio361125_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * The manager's current playlist is set before the SAVE intent starts, so the manager saves
     * this activity's list.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent(
                "com.GalbeNia.ViralSong.Free2018.Audio361125.PlaylistManager.action.SAVE", null,
                this, Audio361125_PlaylistManager.class);
        intent.putExtra(
                "com.GalbeNia.ViralSong.Free2018.PlaylistManager.extra.FILENAME",
                "Audio361125_playlist.json");
        Audio361125_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * player state and current index, in the activity-private preferences.
     */
    private void savePlaylistPosition() {
        if (playlistLayoutManager != null) {
            int listIndex =
                    playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Carries the service's current track and playback state over to a
     * replacement playlist, then hands that playlist to the service.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // If the service plays a different list than this activity's, the handover happens only
        // when that list is the same as newPlaylist. The service's current item is then located in
        // the new list, and its player state is copied over.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.trace();
                if (!current.matches(this.playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The stored index is trusted only if it still points at the service's current
                    // item. Otherwise the item is searched by indexOf, then by URI. For example,
                    // an item moved from index 3 to 5 is found at 5.
                    if ((index == -1) ||
                            !AudioItem.same(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found (-1) or out of range leaves the new playlist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startOffset = 0;
        }
    }

    /**
     * Before API 23 the permission is granted at install time, so this returns true; from 23 on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * True unless the phone type is PHONE_TYPE_NONE; if the service is unavailable, the device is
     * assumed to have telephony.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager manager = (TelephonyManager)getSystemService(
                Context.TELEPHONY_SERVICE);
        if (manager != null) {
            result = manager
                .getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
     * and, for ringtones, a phone radio. Only then does it start SetRingtoneService with the item,
     * audio folder and RingtoneManager type.
     */
    private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {
        boolean mounted =
                Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (mounted) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    String name;
                    if (item.type.isLiveStream()) {
                        name = getString(
                                R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, name, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(
                                    this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.GalbeNia.ViralSong.Free2018.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.GalbeNia.ViralSong.Free2018.SetRingtoneService.AUDIO_FOLDER",
                                playlist.audioFolder);
                        intent.putExtra("com.GalbeNia.ViralSong.Free2018.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                        return;
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String text = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "+ ringtoneType);
        }
        return getString(stringId);
    }

    /**
     * Ringtone kind 1, 2 or 3 from the menu is also used as the permission request code, so
     * onRequestPermissionsResult knows which sound to set. With permission already granted, the
     * kind is mapped to a RingtoneManager type here and the pending fields are cleared.
     */
    private void saveTrackWithPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When a rationale is due, the request is made only after the user presses OK; any
                // other button or a cancel abandons it.
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                            Audio361125.this,
                                            new String[] {
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                            },
                                            pendingRingtoneType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRingtoneType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(
                        Audio361125.this,
                        new String[] {
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        ringtoneType);
            }
        } else {
            switch (ringtoneType) {
                case 1:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Remembers the kind and position, then offers to open the system write-settings screen for
     * this package. Its result comes back in onActivityResult under WRITE_SETTINGS_REQUEST_CODE.
     */
    private void requestWriteSettingsForTrack(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.GalbeNia.ViralSong.Free2018"));
                            startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * One listener serves both buttons and tells them apart by which; the cancel listener handles
     * back presses and outside taps.
     */
    private void showPermissionDialog(
        String message,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder =
            new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
                    saveTrackWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // the request code is the requested ringtone kind
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Shows the spinner in the refresh item if it exists. Otherwise it records the request, which
     * onCreateOptionsMenu applies once the item has been created.
     */
    private void updateRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.audio_refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Removes the spinner and cancels any deferred request, so a menu built later does not show
     * it.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Ids for the managed dialogs handled in onCreateDialog and onPrepareDialog.
     */
    static final int TRACK_INFO_DIALOG = 0x02;
    static final int GETTING_TRACK_INFO_DIALOG = 0x03;

    // constants for preferences

    private static final String PREF_REPEAT_MODE =
            "REPEAT_MODE";
    /**
     * Keys in the getPrefs file; the values are enum constant names, read back with valueOf.
     */
    private static final String PREF_PLAYLIST_MODE =
            "PLAYLIST_MODE";

    /**
     * Distinct from the permission request codes 1 to 3, which return through
     * onRequestPermissionsResult instead.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;   // request code for the write settings screen
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000, which still fits an int before
     * widening to long.
     */
    private static final long PLAYLIST_LOADER_MAX_AGE = 24 * 60 * 60 * 1000;

    /** Drops the track info request once its result has arrived. */
    void clearPendingTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }
}
