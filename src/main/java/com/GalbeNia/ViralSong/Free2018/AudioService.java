/*
 * Keeps one MediaPlayer for the current track of a Playlist and moves it through Stopped,
 * Preparing, Playing and Paused. Start commands carry the actions. play builds a fresh player,
 * sets its source and prepares it asynchronously. onPrepared starts it, and onCompletion asks the
 * playlist for the next track or stops. When asked to play a list it does not hold, it stores the
 * wanted id and index, fires the load PendingIntent, and plays once onPlaylistLoaded delivers that
 * list on the main thread. Every state change is copied into the playlist's playerState and sent
 * as a local broadcast, and bound clients read the state through the getters.
 */
package com.GalbeNia.ViralSong.Free2018;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

/**
 * Plays a playlist with the platform MediaPlayer. Bound for its state, started with the
 * play/pause/stop/previous/next actions, and reports by local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    /**
     * Every action, extra and broadcast name starts with this prefix, so receivers must match the
     * full prefixed strings.
     */
    private static final String PREFIX = "com.GalbeNia.ViralSong.Free2018.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";

    /** The running service, for the playlist manager's static hooks. */
    private static AudioService running;
    /**
     * Posts to the main looper, so lists reported from the manager's worker thread touch service
     * fields on the same thread as the start commands.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Position (ms) the next prepared track starts at. */
    public int startOffset;

    /**
     * Null until setPlaylist or a matching load; the play, previous, next and repeat calls do
     * nothing while it is null.
     */
    private Playlist playlist;
    /**
     * Null whenever the state is Stopped; a new instance is made for each track and the old one is
     * released first.
     */
    private MediaPlayer player;
    /**
     * Not cleared on stop or failure, so hasCurrentTrack and the now-playing text still report the
     * last track.
     */
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /** While set, playing the paused current track resumes it instead of restarting it. */
    private boolean resumePlayback = true;
    /** A play request waiting for the list with this id to be loaded. */
    private String pendingPlaylistId;
    /**
     * Only read while pendingPlaylistId is set; -1 asks play for the list's current or first
     * track.
     */
    private int pendingIndex;

    @Override
    public void onCreate() {
        super.onCreate();
        // Published for the static load hooks; onDestroy clears it only if no newer instance has
        // replaced it.
        running = this;
    }

    @Override
    public void onDestroy() {
        release();
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With a null intent the action is null, no branch matches, and the command is ignored.
        String action = intent != null ? intent.getAction() : null;

        if (ACTION_PLAY.equals(action)) {
            // Defaults to -1 when the extra is missing, which play reads as the current track.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);

            // Started for a list it does not hold: load that list first, then play.
            if (id != null && (playlist == null || !id.equals(playlist.id))) {
                // Without a load intent the request is dropped: nothing is stored and nothing
                // plays.
                PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (load != null) {
                    pendingPlaylistId = id;
                    pendingIndex = index;
                    try {
                        load.send();
                    }
                    catch (PendingIntent.CanceledException e) {
                        // A cancelled load intent never answers, so the request is cleared and a
                        // later load of that id will not start playback.
                        pendingPlaylistId = null;
                    }
                }
            }
            else {
                // Also reached when no id is given, and then the list already held is played.
                play(index);
            }
        }
        else if (ACTION_PAUSE.equals(action)) {
            // Pause is ignored while Preparing, Paused or Stopped, because the player only accepts
            // it once started.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        }
        else if (ACTION_STOP.equals(action)) {
            // The player is released before the Stopped broadcast, so listeners never see Stopped
            // with a live player.
            release();
            setState(PlaybackState.Stopped);
            stopSelf();
        }
        else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playlist.previous();
                // Makes play restart the track even when the move leaves the same paused track
                // current.
                resumePlayback = false;
                play(playlist.getCurrentIndex());
            }
        }
        else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                // As with previous, the track starts from the beginning instead of resuming.
                resumePlayback = false;
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    /** Plays the track at index, or the current (else the first) track for -1. */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            // Example: current index -1, with nothing chosen yet, gives 0, the first track;
            // current index 3 gives 3.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.getItem(index);
        // When the list has no item at that index, nothing changes: no state, no broadcast.
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);

        // Resumes only if the flag is set, the player is paused and the chosen item is the one
        // already loaded; the flag is reset at once, so one setResumePlayback(false) affects only
        // this call.
        boolean resume = resumePlayback && state == PlaybackState.Paused && item.isSame(currentItem);
        resumePlayback = true;
        if (resume) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }

        // The old player is released before the new one is made, so at most one exists.
        release();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.audioFolder;
                // Asset names are relative to the list's audio folder when it has one: folder
                // "songs" with uri "a.mp3" opens "songs/a.mp3".
                AssetFileDescriptor afd = getAssets().openFd(
                    folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                player.setDataSource(afd);
                // The player keeps its own reference once setDataSource returns, so the descriptor
                // is closed right away.
                afd.close();
            }
            else {
                player.setDataSource(item.uri);
            }
            // State and track broadcasts go out before prepareAsync, so listeners see Preparing
            // with the new title before playback starts.
            setState(PlaybackState.Preparing);
            broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
            broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e) {
            // Both I/O errors and player state errors end in fail, which sends the exception text
            // as an ERROR broadcast.
            Log.w("AudioService", "cannot play " + item.uri, e);
            fail(e.toString());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Nothing here resets startOffset, so every track prepared after it is set starts at that
        // position; 0 starts at the beginning.
        if (startOffset > 0) {
            mp.seekTo(startOffset);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // next tells whether there is a track to move to; when it returns false, the player is
        // released and the service rests in Stopped.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.getCurrentIndex());
        }
        else {
            release();
            setState(PlaybackState.Stopped);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.error_playing_track, what));
        // Returning true marks the error as handled, so the player does not also call onCompletion
        // and move on to the next track.
        return true;
    }

    /**
     * Shared ending for setup and playback errors: release, then Stopped, then an ERROR broadcast
     * carrying the message.
     */
    private void fail(String message) {
        release();
        setState(PlaybackState.Stopped);
        broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private void release() {
        if (player != null) {
            player.release();
            // Nulled so that the later null checks skip a released instance.
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Copied into the playlist so code holding only the Playlist also sees the player
            // state.
            playlist.playerState = newState;
        }
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
            .putExtra(PREFIX + "extra.STATE", newState.name())
            .putExtra(EXTRA_PLAYER_TYPE, 0));
    }

    private void broadcast(Intent intent) {
        // A receiver's IntentFilter must list CATEGORY_DEFAULT, or it will not match these
        // broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** Called by the playlist manager, on its worker thread, with a list it loaded. */
    static void onPlaylistLoaded(final Playlist loaded) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running;
                // A list that nobody asked for, or one overtaken by a request for another id, is
                // ignored; clearing the id below makes a pending request play only once.
                if (service != null && loaded != null && loaded.id != null
                    && loaded.id.equals(service.pendingPlaylistId))
                {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(loaded);
                    service.play(service.pendingIndex);
                }
            }
        });
    }

    /** Called by the playlist manager, on its worker thread, with a list it expanded. */
    static void onPlaylistExpanded(Playlist expanded) {
        // An expanded list is handled like a fresh load, so it only plays when its id is still
        // pending.
        onPlaylistLoaded(expanded);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        // Falls back to the URI when the title is null or empty.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    /** Playing from the network rather than from a file of the app. */
    public boolean isStreaming() {
        // Reports false while paused or preparing, even for a cacheable track.
        return isPlaying() && currentItem != null && currentItem.isCacheable();
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Position in ms, -1 when unknown. */
    public int getCurrentPosition() {
        // Asks the player only after it has started; while Preparing or Stopped the answer is -1.
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    /** Duration in ms, -1 when unknown. */
    public int getDuration() {
        return isPlaying() || isPaused() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (isPlaying() || isPaused()) {
            player.seekTo(position);
            // Listeners are told the requested position, not the position the player settles on.
            broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", position));
        }
    }

    public void setResumePlayback(boolean resume) {
        // Passing false makes the next play restart a paused current track; play sets it back to
        // true.
        resumePlayback = resume;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a list, OFF is reported and setRepeatMode has no effect.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
