package com.GalbeNia.ViralSong.Free2018;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The jobs of the Audio361125 screen and its playlist manager, where they take their own path. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class Audio361125Test {
    private static final String PM = "com.GalbeNia.ViralSong.Free2018.Audio361125.PlaylistManager.";
    private static final String PM_EXTRA = "com.GalbeNia.ViralSong.Free2018.PlaylistManager.extra.";
    private static final String REMOTE = "http://example.com/audio361125/track3.wav";
    private final Application app = RuntimeEnvironment.getApplication();
    private LoopbackServer server;
    private AudioService service;
    private ActivityController<Audio361125> controller;
    private Audio361125 activity;
    private BroadcastReceiver receiver;

    @Before
    public void setUp() throws Exception {
        server = new LoopbackServer().serve("/audio361125/track3.wav", "audio/wav", new byte[] { 'R', 'I', 'F', 'F', 1, 2, 3 }).start();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag Artist");
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        Audio361125_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (receiver != null) {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        }
        server.stop();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the started services their intents, as the platform would. */
    private void runServices() {
        idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            }
            else if (name.equals(SetRingtoneService.class.getName())) {
                Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
            }
            else {
                fail("started " + name); // the playlist manager is not needed on the direct path
            }
        }
    }

    /** Opens the screen as the dashboard does. */
    private void open() {
        controller = Robolectric.buildActivity(Audio361125.class, new Intent().setClassName(app, Audio361125.class.getName())
            .putExtra(Intent.EXTRA_TITLE, app.getString(R.string.Audio361125_activity_title))).setup();
        activity = controller.get();
        runServices();
    }

    private View row(int position) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        runServices();
    }

    private Menu menu() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private void play(int position) {
        row(position).performClick();
        runServices();
    }

    /** Long-presses the row and picks the context menu entry. */
    private void longPress(int position, int entry) {
        row(position).performLongClick();
        idle();
        ListView list = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (activity.getString(entry).equals(list.getItemAtPosition(i).toString())) {
                shadowOf(list).performItemClick(i);
            }
        }
        runServices();
    }

    private String shared() {
        return shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void rowsComeFromTheArraysWithoutTheManager() {
        open();
        String[] titles = activity.getResources().getStringArray(R.array.Audio361125_track_titles);
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(row(i), R.id.row_title));
        }
        assertNull(menu().findItem(R.id.refresh));
    }

    @Test
    public void tapPlaysThroughTheServiceAndTheControlsActOnIt() {
        open();
        play(1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("audio361125_2.wav", service.getCurrentItem().uri);
        assertEquals("High tone", text(activity.getWindow().getDecorView(), R.id.track_title));
        assertEquals("1:30", text(activity.getWindow().getDecorView(), R.id.time_total));
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        click(R.id.next);
        assertEquals(REMOTE, service.getCurrentItem().uri);
        click(R.id.prev);
        assertEquals("audio361125_2.wav", service.getCurrentItem().uri);
        SeekBar bar = activity.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        idle();
        assertEquals(30000, service.getCurrentPosition());
        menu().performIdentifierAction(R.id.stop, 0);
        runServices();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void shuffleAndRepeatCycleWithToastsAndAreRemembered() {
        open();
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        for (int toast : new int[] { R.string.repeating_current_song, R.string.repeating_all_songs }) {
            click(R.id.indicator_repeat);
            assertEquals(activity.getString(toast), ShadowToast.getTextOfLatestToast());
        }
        controller.recreate();
        activity = controller.get();
        runServices();
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
        play(0);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void shareFromTheMenuAndFromARow() {
        open();
        play(2);
        menu().performIdentifierAction(R.id.share, 0);
        assertEquals(activity.getString(R.string.listening_to, "Remote tone") + " " + REMOTE, shared());
        longPress(0, R.string.audio_context_menu_share);
        assertEquals(activity.getString(R.string.listening_to, "Low tone"), shared());
    }

    @Test
    public void trackInfoOfAnAssetTrackShowsTitleAndDescriptionWithoutTags() throws Exception {
        open();
        longPress(0, R.string.audio_context_menu_track_info);
        for (int i = 0; i < 500 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
            Thread.sleep(10);
            idle();
        }
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Low tone", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("A short low tone", text(info.getWindow().getDecorView(), R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void alarmSoundAsksBothPermissionsThenSetsTheRemoteTrack() throws Exception {
        open();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        longPress(2, R.string.audio_context_menu_alarm_sound);
        assertEquals(activity.getString(R.string.write_settings_permission_request),
            text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(shadowOf(app).peekNextStartedService());
        activity.onRequestPermissionsResult(3, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { 0 });
        runServices();
        try (InputStream sound = app.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM))) {
            assertEquals(7, sound.available());
        }
    }

    @Test
    public void managerLoadExpandSaveCancelGiveTheirBroadcasts() {
        List<String> results = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
            filter.addAction(PM + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                results.add(action.substring(action.lastIndexOf('.') + 1) + " " + intent.getStringExtra(PM_EXTRA + "STATUS"));
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        Intent load = Audio361125_PlaylistManager.createLoadIntent(app, "p.json");
        // The service waits for the list it was asked to play; the expanded list reaches it.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra("com.GalbeNia.ViralSong.Free2018.extra.TRACK_INDEX", 1)
            .putExtra("com.GalbeNia.ViralSong.Free2018.extra.PLAYLIST_ID", "list")
            .putExtra("com.GalbeNia.ViralSong.Free2018.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE)), 0, 1);

        Audio361125_PlaylistManager pm = Robolectric.buildService(Audio361125_PlaylistManager.class).create().get();
        pm.onHandleIntent(load);
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = "list";
        Audio361125_PlaylistManager.setCurrentPlaylist(builder.build());
        Intent expand = new Intent(PM + "action.EXPAND").putExtra(PM_EXTRA + "FILES_RES_ID", R.array.Audio361125_track_files)
            .putExtra(PM_EXTRA + "TITLES_RES_ID", R.array.Audio361125_track_titles)
            .putExtra(PM_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio361125_track_descriptions)
            .putExtra(PM_EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio361125_track_types)
            .putExtra(PM_EXTRA + "FILENAME", "p.json").putExtra(PM_EXTRA + "SAVE_AFTER_EXPANDING", true);
        pm.onHandleIntent(expand);
        idle();
        assertEquals("audio361125_2.wav", service.getCurrentItem().uri);
        pm.onHandleIntent(load);
        pm.onHandleIntent(new Intent(PM + "action.SAVE"));
        idle();
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio361125_PlaylistManager.readStatus(app));
        assertEquals(3, Audio361125_PlaylistManager.getCurrentPlaylist().size());

        ServiceController<Audio361125_PlaylistManager> cancelled = Robolectric.buildService(Audio361125_PlaylistManager.class).create();
        cancelled.withIntent(new Intent(PM + "action.CANCEL")).startCommand(0, 1);
        cancelled.get().onHandleIntent(expand);
        idle();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio361125_PlaylistManager.readStatus(app));
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null",
            "PLAYLIST_LOADED null", "ERROR ERROR_SAVING", "ERROR CANCELLED_EXPANDING"), results);
    }
}
