/*
 * Drives the Audio361125 screen under Robolectric through the shared screen harness, with a
 * loopback HTTP server serving one remote track and the audio service started before each test.
 * Most tests open the screen, act on rows, buttons or menu items, then check the bound service's
 * state, the toasts, the shared text or the dialogs. The runOtherService override turns any start
 * of another service into a failure, which proves that playback goes straight to the audio
 * service. Only the last test calls the playlist manager, by hand, and collects its broadcasts in
 * order.
 */
package com.GalbeNia.ViralSong.Free2018;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the Audio361125 screen and its playlist manager, where they take their own path. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class Audio361125Test extends AudioScreenHarness<Audio361125> {
    /**
     * Action prefix handed to the harness; the SAVE and CANCEL actions in the manager test are
     * built by appending to it, so it must keep its trailing dot.
     */
    private static final String PM = "com.GalbeNia.ViralSong.Free2018.Audio361125.PlaylistManager.";
    /**
     * The loopback server answers for this path, and the tests compare this address with the
     * service's current item and with the shared text.
     */
    private static final String REMOTE = "http://example.com/audio361125/track3.wav";

    public Audio361125Test() {
        super(Audio361125.class, R.string.Audio361125_activity_title, PM);
    }

    @Before
    public void setUp() throws Exception {
        // The served body is seven bytes long, and the alarm test later checks that exactly seven
        // bytes can be read back from the alarm sound.
        server = new LoopbackServer().serve("/audio361125/track3.wav", "audio/wav", new byte[] { 'R', 'I', 'F', 'F', 1, 2, 3 }).start();
        fakeAssetMedia("Tag Artist");
        startAudioService();
        // The manager's current playlist is static, so it is cleared here to stop one test's list
        // from reaching the next.
        Audio361125_PlaylistManager.setCurrentPlaylist(null);
    }

    @Override
    void runOtherService(String name, Intent intent) {
        fail("started " + name); // the playlist manager is not needed on the direct path
    }

    /**
     * Each call takes the next started activity off the shadow's queue, so it must be called once
     * after each share action, in the same order.
     */
    private String shared() {
        return shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void rowsComeFromTheArraysWithoutTheManager() {
        open();
        String[] titles = activity.getResources().getStringArray(R.array.Audio361125_track_titles);
        // Three rows, one for each entry of the title array, each row showing its title in array
        // order.
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(row(i), R.id.row_title));
        }
        // There is no refresh item, because the list comes from the fixed arrays rather than from
        // the manager.
        assertNull(menu().findItem(R.id.refresh));
    }

    @Test
    public void tapPlaysThroughTheServiceAndTheControlsActOnIt() {
        open();
        play(1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // Row 1 maps to the second asset, and its title and its 1:30 total length appear in the
        // player.
        assertEquals("audio361125_2.wav", service.getCurrentItem().uri);
        assertEquals("High tone", text(R.id.track_title));
        assertEquals("1:30", text(R.id.time_total));
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // From the second track, next goes to the third, remote track and previous comes back, so
        // the service's list follows the row order.
        click(R.id.next);
        assertEquals(REMOTE, service.getCurrentItem().uri);
        click(R.id.prev);
        assertEquals("audio361125_2.wav", service.getCurrentItem().uri);
        SeekBar bar = activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it; the
        // progress value passes through unchanged, so 30000 in gives a position of 30000.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        // The seek must reach the service before the position is read.
        idle();
        assertEquals(30000, service.getCurrentPosition());
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void shuffleAndRepeatCycleWithToastsAndAreRemembered() {
        open();
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // From its starting mode, the first click gives the one-track toast and the second the
        // all-tracks toast, leaving repeat on all tracks for the checks after recreate.
        for (int toast : new int[] { R.string.repeating_current_song, R.string.repeating_all_songs }) {
            click(R.id.indicator_repeat);
            assertEquals(activity.getString(toast), ShadowToast.getTextOfLatestToast());
        }
        // Both modes must survive recreation: the menu shows them checked, and the next play hands
        // them to the service.
        recreate();
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
        play(0);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void withShuffleOnARowPlaysTheTrackItShowsAndNextPlaysEveryTrack() {
        open();
        click(R.id.indicator_shuffle);
        List<String> titles = List.of(activity.getResources().getStringArray(R.array.Audio361125_track_titles));
        // Under shuffle a tapped row still plays that row's own track, in either tap order, so
        // rows are not mapped through the shuffled order.
        for (int position : new int[] { 1, 0 }) {
            play(position);
            assertEquals(titles.get(position), service.getCurrentItem().title);
        }
        Set<String> heard = new HashSet<>();
        // Three next presses from the current track must visit all three titles, so a shuffled
        // round repeats none.
        for (int i = 0; i < titles.size(); i++) {
            heard.add(service.getCurrentItem().title);
            click(R.id.next);
        }
        assertEquals(new HashSet<>(titles), heard);
        // The rows keep the array order after shuffling.
        for (int i = 0; i < titles.size(); i++) {
            assertEquals(titles.get(i), text(row(i), R.id.row_title));
        }
    }

    @Test
    public void shareFromTheMenuAndFromARow() {
        open();
        // No track chosen yet: the app's name.
        menu().performIdentifierAction(R.id.share, 0);
        assertEquals(activity.getString(R.string.listening_to, "ViralSong"), shared());
        play(2);
        menu().performIdentifierAction(R.id.share, 0);
        // For a remote track the address follows the title after a space; the long-press share of
        // asset row 0 gets the title alone.
        assertEquals(activity.getString(R.string.listening_to, "Remote tone") + " " + REMOTE, shared());
        longPress(0, R.string.audio_context_menu_share);
        assertEquals(activity.getString(R.string.listening_to, "Low tone"), shared());
    }

    @Test
    public void trackInfoOfAnAssetTrackShowsTitleAndDescriptionWithoutTags() throws Exception {
        open();
        Dialog info = trackInfo(0);
        assertEquals("Low tone", text(info, R.id.title_text));
        assertEquals("A short low tone", text(info, R.id.description_text));
        // An asset track hides both the artist and the stream-info rows.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void alarmSoundAsksBothPermissionsThenSetsTheRemoteTrack() throws Exception {
        open();
        // With storage mounted and write-settings denied, the first long press stops at the
        // write-settings dialog.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(false);
        longPress(2, R.string.audio_context_menu_alarm_sound);
        assertEquals(activity.getString(R.string.write_settings_permission_request),
            text(ShadowDialog.getLatestDialog(), android.R.id.message));
        // Accepting opens the system write-settings screen for a result, and the screen only goes
        // on once that result comes back.
        press(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        allowWriteSettings(true);
        // Returning RESULT_OK, with the permission now allowed, moves on to the storage permission
        // request made with code 3; no service has been started yet.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        // From target 33 on, Android 13 refuses the storage permission without asking the user.
        assertTrue(app.getApplicationInfo().targetSdkVersion <= 32);
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(shadowOf(app).peekNextStartedService());
        // A grant result of 0 starts the download, and runServices runs the started service, so
        // the served bytes end up behind the default alarm URI.
        activity.onRequestPermissionsResult(3, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { 0 });
        runServices();
        try (InputStream sound = app.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM))) {
            assertEquals(7, sound.available());
        }

        // The track answering 404: no media-store entry is made and the alarm sound stays.
        int entries = shadowOf(app.getContentResolver()).getInsertStatements().size();
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        server.stop();
        server = new LoopbackServer().start();
        // Write settings stays allowed and storage is granted up front, so the second long press
        // goes straight to the fetch with no dialogs.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        longPress(2, R.string.audio_context_menu_alarm_sound);
        // The insert count and the alarm URI must both match the values taken before the failed
        // fetch.
        assertEquals(entries, shadowOf(app.getContentResolver()).getInsertStatements().size());
        assertEquals(alarm, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void managerLoadExpandSaveCancelGiveTheirBroadcasts() {
        List<String> results = new ArrayList<>();
        receiveManagerBroadcasts(results);
        Intent load = Audio361125_PlaylistManager.createLoadIntent(app, "p.json");
        // The service waits for the list it was asked to play; the expanded list reaches it.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra("com.GalbeNia.ViralSong.Free2018.extra.TRACK_INDEX", 1)
            .putExtra("com.GalbeNia.ViralSong.Free2018.extra.PLAYLIST_ID", "list")
            .putExtra("com.GalbeNia.ViralSong.Free2018.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE)), 0, 1);

        // The manager is only created; its intents go straight to onHandleIntent, so each step
        // runs synchronously in the order written.
        Audio361125_PlaylistManager pm = Robolectric.buildService(Audio361125_PlaylistManager.class).create().get();
        // p.json does not exist yet, so this first load gives the NOT_LOADED broadcast with
        // NOT_FOUND.
        pm.onHandleIntent(load);
        Audio361125_PlaylistManager.setCurrentPlaylist(emptyList());
        Intent expand = expandIntent(R.array.Audio361125_track_files, R.array.Audio361125_track_titles,
            R.array.Audio361125_track_descriptions, R.array.Audio361125_track_types);
        // The expand fills the empty current playlist from the four arrays, and the waiting
        // service then plays index 1 of it, the second asset.
        pm.onHandleIntent(expand);
        idle();
        assertEquals("audio361125_2.wav", service.getCurrentItem().uri);
        // The expanded list has been saved by now, as the broadcast order shows, so this load
        // succeeds; the explicit SAVE that follows fails, its status is kept where readStatus
        // finds it, and the current list still holds three tracks.
        pm.onHandleIntent(load);
        pm.onHandleIntent(new Intent(PM + "action.SAVE"));
        idle();
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio361125_PlaylistManager.readStatus(app));
        assertEquals(3, Audio361125_PlaylistManager.getCurrentPlaylist().size());

        // The second manager gets CANCEL through startCommand first, so the expand handed to it
        // afterwards stops and leaves CANCELLED_EXPANDING as the status.
        ServiceController<Audio361125_PlaylistManager> cancelled = Robolectric.buildService(Audio361125_PlaylistManager.class).create();
        cancelled.withIntent(new Intent(PM + "action.CANCEL")).startCommand(0, 1);
        cancelled.get().onHandleIntent(expand);
        idle();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio361125_PlaylistManager.readStatus(app));
        // Six broadcasts, one per step above, in the order the steps ran.
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null",
            "PLAYLIST_LOADED null", "ERROR ERROR_SAVING", "ERROR CANCELLED_EXPANDING"), results);
    }
}
