/*
 * Drives the Audio337863 screen through the shared harness against a loopback HTTP server, which
 * serves a remote M3U list and a stream status page. setUp starts that server, fakes asset tags,
 * starts the playback service and clears the playlist manager's static current list, so no test
 * sees a list left by another. Screen tests act through views, menus and dialogs and read back the
 * service's state. The later tests call the playlist manager's onHandleIntent directly and compare
 * the broadcasts it sends, collected as "ACTION status" strings in order.
 */
package com.GalbeNia.ViralSong.Free2018;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the Audio337863 screen, its playback service and its playlist manager. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class Audio337863Test extends AudioScreenHarness<Audio337863> {
    /**
     * Two remote entries, a full URL and a bare path; after the three built-in tracks they make
     * rows 3 and 4 of five.
     */
    static final String M3U = "#EXTM3U\n#EXTINF:-1,Remote One\nhttp://example.com/audio/one.wav\n#EXTINF:-1,Remote Two\n/audio/two.wav\n";
    /**
     * Prefix of the manager's action names, e.g. PM + "action.SAVE".
     */
    private static final String PM = "com.GalbeNia.ViralSong.Free2018.Audio337863.PlaylistManager.";

    public Audio337863Test() {
        super(Audio337863.class, R.string.Audio337863_activity_title, PM);
    }

    @Before
    public void setUp() throws Exception {
        // The status page's values 5, 4, 128 and "Song Title" reappear in the live-stream info
        // test.
        server = new LoopbackServer().serve("/lists/more.m3u", "audio/x-mpegurl", M3U.getBytes("UTF-8"))
            .serve("/7.html", "text/html", "<html><body>5,1,9,100,4,128,Song Title</body></html>".getBytes("UTF-8")).start();
        // Artist and year are faked for asset sources but album is not, which is why the asset
        // info test expects the album line to be GONE.
        fakeAssetMedia("Test Artist");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
        startAudioService();
        // The current playlist is static and outlives a test, so it is cleared here.
        Audio337863_PlaylistManager.setCurrentPlaylist(null);
    }

    /** This screen starts its playlist manager, which runs here; any other service is passed over. */
    @Override
    void runOtherService(String name, Intent intent) {
        if (name.equals(Audio337863_PlaylistManager.class.getName())) {
            // Runs the manager's work at once on the test thread rather than on the
            // IntentService's worker, so it is finished before the screen goes on.
            Robolectric.buildService(Audio337863_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
        }
    }

    /** Answers the storage permission request as the system's permission screen does. */
    private void answerStoragePermission(int result) {
        // The request arrives as an activity started for result; the test checks that only
        // WRITE_EXTERNAL_STORAGE was asked for.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
            request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
        // result is a PackageManager grant code: -1 for denied, 0 for granted.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE })
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] { result }));
    }

    @Test
    public void rowsShowTheTracks() {
        open();
        String[] titles = activity.getResources().getStringArray(R.array.Audio337863_track_titles);
        // Three titles from resources, then the two from the M3U list.
        String[] shown = { titles[0], titles[1], titles[2], "Remote One", "Remote Two" };
        assertEquals(shown.length, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < shown.length; i++) {
            assertEquals(shown[i], text(row(i), R.id.row_title));
        }
    }

    @Test
    public void tapRowTwoPlaysItThroughTheService() {
        open();
        play(1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("tone_b.wav", service.getCurrentItem().uri);
        assertEquals("Tone B", text(R.id.track_title));
        // A new track starts at 0:00; a total of 1:30 means a duration from 90000 to 90999 ms,
        // since TimeFormatter truncates.
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("1:30", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_state).getVisibility());
    }

    @Test
    public void controlsActOnTheService() {
        open();
        play(1);
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // After half a second paused, the elapsed time is hidden; pressing play shows it again.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        // Next from row 1 moves to row 2, the live stream; prev returns to row 1 and playback
        // stays on.
        click(R.id.next);
        assertEquals("http://example.com/radio/live", service.getCurrentItem().uri);
        click(R.id.prev);
        assertEquals("tone_b.wav", service.getCurrentItem().uri);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        SeekBar bar = activity.findViewById(R.id.seekbar);
        // fromUser true makes the move a seek of 30000 ms; idle lets it reach the service before
        // position and label are read.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        idle();
        assertEquals(30000, service.getCurrentPosition());
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatCycleWithToastsAndSurviveARestart() {
        open();
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // Repeat starts off, so four clicks go single, all, off and single again, leaving single
        // selected.
        int[] toasts = { R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off, R.string.repeating_current_song };
        for (int toast : toasts) {
            click(R.id.indicator_repeat);
            assertEquals(activity.getString(toast), ShadowToast.getTextOfLatestToast());
        }

        // After recreation the menu checks and the repeat icon must come from the saved modes, and
        // the first play hands both modes to the service.
        recreate();
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
            shadowOf(((ImageView) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        play(0);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    }

    @Test
    public void menuStopStops() {
        open();
        play(1);
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void menuShareSendsListeningTo() {
        open();
        // Row 3 is Remote One; the shared text is the formatted title followed by a space and the
        // track's URL.
        play(3);
        menu(R.id.share);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(activity.getString(R.string.listening_to, "Remote One") + " http://example.com/audio/one.wav",
            send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsAgainWithSpinnerAndKeepsTheRowsWhenTheListCannotBeRead() throws Exception {
        open();
        // No action view on the refresh item means no spinner is showing.
        assertNull(menu().findItem(R.id.refresh).getActionView());
        // The server down: the expansion fails, the spinner stops, the rows and the saved list stay.
        byte[] saved = Files.readAllBytes(app.getFileStreamPath("Audio337863_playlist.json").toPath());
        // With the server stopped, the refresh fetch fails; the status must be ERROR_EXPANDING,
        // the five rows must remain and the saved file must be byte for byte unchanged.
        server.stop();
        menu().performIdentifierAction(R.id.refresh, 0);
        assertNotNull(menu().findItem(R.id.refresh).getActionView());
        runServices();
        assertNull(menu().findItem(R.id.refresh).getActionView());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio337863_PlaylistManager.readStatus(app));
        assertEquals(5, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertArrayEquals(saved, Files.readAllBytes(app.getFileStreamPath("Audio337863_playlist.json").toPath()));

        // Served again, with one more track.
        server.start();
        // A path line with no #EXTINF still counts as a track, so the rows grow from five to six.
        server.serve("/lists/more.m3u", "audio/x-mpegurl", (M3U + "/audio/three.wav\n").getBytes("UTF-8"));
        menu().performIdentifierAction(R.id.refresh, 0);
        assertNotNull(menu().findItem(R.id.refresh).getActionView());
        runServices();
        assertNull(menu().findItem(R.id.refresh).getActionView());
        assertEquals(6, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetTrack() throws Exception {
        open();
        Dialog info = trackInfo(0);
        assertEquals("Tone A", text(info, R.id.title_text));
        assertEquals("Test Artist", text(info, R.id.artist_text));
        assertEquals("2018", text(info, R.id.year_text));
        // No album tag was faked, so the album line is hidden rather than shown empty.
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("A short tone", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoShowsTheListenerStatsOfALiveStream() throws Exception {
        open();
        Dialog info = trackInfo(2);
        // The title block joins the description and the stream's song with the platform line
        // separator, so the comparison holds on any platform.
        String eol = System.getProperty("line.separator");
        assertEquals("Live radio" + eol + eol + "Song Title", text(info, R.id.title_text));
        // Only the listener and bitrate substrings are checked, not the whole text.
        assertTrue(text(info, R.id.shoutcast_text).contains(activity.getString(R.string.metadata_current_listeners, 5, 4)));
        assertTrue(text(info, R.id.shoutcast_text).contains(activity.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void setAsSoundAsksForWriteSettingsThenSetsThatSound() throws Exception {
        open();
        // Storage permission and mounted storage are both provided up front, so only the
        // write-settings branch is exercised here.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        int[][] entries = {
            { R.string.audio_context_menu_ringtone, RingtoneManager.TYPE_RINGTONE },
            { R.string.audio_context_menu_notification_sound, RingtoneManager.TYPE_NOTIFICATION },
            { R.string.audio_context_menu_alarm_sound, RingtoneManager.TYPE_ALARM } };
        for (int[] entry : entries) {
            // Each type first sees write settings refused: a dialog asks, the positive button
            // opens the system settings screen and no default is set yet.
            allowWriteSettings(false);
            longPress(1, entry[0]);
            AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(activity.getString(R.string.write_settings_permission_request), text(ask, android.R.id.message));
            press(DialogInterface.BUTTON_POSITIVE);
            Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, entry[1]));

            allowWriteSettings(true);
            // The grant and the returned result start SetRingtoneService; after runServices the
            // default uri for that type exists.
            shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
            runServices();
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, entry[1]));
        }
        try (InputStream sound = app.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM))) {
            // The alarm, the last sound set, must read back through the content resolver with the
            // full 8126 bytes, so this checks the copied content and not only that a uri was set.
            assertEquals(8126, sound.available());
        }
    }

    @Test
    public void contextShareSharesThatTrack() {
        open();
        longPress(4, R.string.audio_context_menu_share);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getString(R.string.listening_to, "Remote Two") + " http://example.com/audio/two.wav",
            send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void ringtonePermissionBranches() {
        open();
        allowWriteSettings(false);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Write settings refused: nothing is asked of the system.
        longPress(0, R.string.audio_context_menu_ringtone);
        press(DialogInterface.BUTTON_NEGATIVE);
        // The negative button must not open the settings screen.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // Settings left without the grant: nothing is set.
        longPress(0, R.string.audio_context_menu_ringtone);
        press(DialogInterface.BUTTON_POSITIVE);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // RESULT_CANCELED while write settings is still refused must not start SetRingtoneService.
        assertNull(shadowOf(app).peekNextStartedService());

        // Storage permission missing: it is requested; denied sets nothing, granted starts the service.
        allowWriteSettings(true);
        longPress(0, R.string.audio_context_menu_alarm_sound);
        answerStoragePermission(-1);
        assertNull(shadowOf(app).peekNextStartedService());
        longPress(0, R.string.audio_context_menu_alarm_sound);
        answerStoragePermission(0);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        // The started intent carries the type under SetRingtoneService's own extra name.
        assertEquals(RingtoneManager.TYPE_ALARM, started.getIntExtra("com.GalbeNia.ViralSong.Free2018.SetRingtoneService.RINGTONE_TYPE", 0));

        // A live stream, or no storage, is refused with a toast.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Row 2 is the live stream, which is refused even with every permission granted.
        longPress(2, R.string.audio_context_menu_alarm_sound);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
            ShadowToast.getTextOfLatestToast());
        // With storage unmounted the request is refused by a toast, and no service is started by
        // either refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        longPress(0, R.string.audio_context_menu_notification_sound);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.notification_sound)),
            ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).peekNextStartedService());
    }

    /**
     * The receiver is registered before the service is created, so the first call's broadcast is
     * not lost.
     */
    private ServiceController<Audio337863_PlaylistManager> manager(List<String> results) {
        receiveManagerBroadcasts(results);
        return Robolectric.buildService(Audio337863_PlaylistManager.class).create();
    }

    private Intent expandIntent() {
        // Sets the current playlist to an empty list before building the intent from the four
        // resource arrays.
        Audio337863_PlaylistManager.setCurrentPlaylist(emptyList());
        return expandIntent(R.array.Audio337863_track_files, R.array.Audio337863_track_titles,
            R.array.Audio337863_track_descriptions, R.array.Audio337863_track_types);
    }

    @Test
    public void playlistManagerLoadExpandSaveCancel() throws Exception {
        List<String> results = new ArrayList<>();
        Audio337863_PlaylistManager pm = manager(results).get();
        // The first load finds no p.json and reports NOT_FOUND; the expansion then reports
        // EXPANDED and SAVED, after which the same load succeeds.
        pm.onHandleIntent(Audio337863_PlaylistManager.createLoadIntent(app, "p.json"));
        pm.onHandleIntent(expandIntent());
        pm.onHandleIntent(Audio337863_PlaylistManager.createLoadIntent(app, "p.json"));
        idle();
        // The expanded list has id "list" and five tracks: three built-in and two remote.
        assertEquals(PlaylistStatus.FRESH, Audio337863_PlaylistManager.readStatus(app));
        assertEquals("list", Audio337863_PlaylistManager.getCurrentPlaylist().playlistId);
        assertEquals(5, Audio337863_PlaylistManager.getCurrentPlaylist().size());
        // SAVE with a filename writes q.json and reports SAVED; without a filename it reports
        // ERROR_SAVING.
        pm.onHandleIntent(new Intent(PM + "action.SAVE").putExtra(PM_EXTRA + "FILENAME", "q.json"));
        pm.onHandleIntent(new Intent(PM + "action.SAVE"));
        idle();
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio337863_PlaylistManager.readStatus(app));
        assertTrue(app.getFileStreamPath("q.json").length() > 0);

        ServiceController<Audio337863_PlaylistManager> cancelled = Robolectric.buildService(Audio337863_PlaylistManager.class).create();
        // A CANCEL started before the expansion makes that expansion end as CANCELLED_EXPANDING.
        cancelled.withIntent(new Intent(PM + "action.CANCEL")).startCommand(0, 1);
        cancelled.get().onHandleIntent(expandIntent());

        // A cancel that lands while the remote list is being fetched stays a cancel when the fetch then fails.
        final ServiceController<Audio337863_PlaylistManager> stalled = Robolectric.buildService(Audio337863_PlaylistManager.class).create();
        final Intent expand = expandIntent();
        final Playlist current = Audio337863_PlaylistManager.getCurrentPlaylist();
        // Backlog 1 on loopback; accept() below blocks until the worker's fetch connects, so the
        // CANCEL is sent while that fetch is open.
        ServerSocket stall = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        System.setProperty("http.proxyPort", Integer.toString(stall.getLocalPort()));
        // onHandleIntent blocks on the stalled fetch, so it runs on its own thread while the test
        // thread sends the cancel.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                stalled.get().onHandleIntent(expand);
            }
        });
        worker.start();
        Socket connection = stall.accept();
        stalled.withIntent(new Intent(PM + "action.CANCEL")).startCommand(0, 1);
        // Closing the socket makes the fetch fail after the cancel has landed, which is the order
        // this case checks.
        connection.close();
        stall.close();
        // The test joins the worker before idling, so its broadcast has been posted by the time
        // the main looper runs.
        worker.join();
        idle();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio337863_PlaylistManager.readStatus(app));
        // Neither cancelled expansion replaced the list that was current before it started.
        assertSame(current, Audio337863_PlaylistManager.getCurrentPlaylist());
        // One entry per broadcast, in the order of the calls above.
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null",
            "PLAYLIST_LOADED null", "PLAYLIST_SAVED null", "ERROR ERROR_SAVING", "ERROR CANCELLED_EXPANDING", "ERROR CANCELLED_EXPANDING"), results);
    }

    @Test
    public void serviceStartedForAnotherListLoadsThatListThenPlays() {
        List<String> results = new ArrayList<>();
        manager(results).get().onHandleIntent(expandIntent());
        // Asks the service to play track 3 of playlist "list" and carries a pending intent that
        // loads p.json, written by the expansion just before.
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
            .putExtra("com.GalbeNia.ViralSong.Free2018.extra.TRACK_INDEX", 3)
            .putExtra("com.GalbeNia.ViralSong.Free2018.extra.PLAYLIST_ID", "list")
            .putExtra("com.GalbeNia.ViralSong.Free2018.extra.PLAYLIST_LOAD_INTENT", android.app.PendingIntent.getService(app, 1,
                Audio337863_PlaylistManager.createLoadIntent(app, "p.json"), android.app.PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        runServices();
        // After the load runs, the service plays track 3, Remote One, by its URL.
        assertEquals("http://example.com/audio/one.wav", service.getCurrentItem().uri);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }
}
