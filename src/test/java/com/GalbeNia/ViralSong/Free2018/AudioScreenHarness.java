/*
 * Opens an activity of type A with the EXTRA_TITLE intent the dashboard sends, then drives it by
 * pumping the main looper and handing each queued started-service intent to a handler.
 * AudioService intents all go to the one instance made by startAudioService, SetRingtoneService
 * intents go to a fresh instance run on the test thread, and any other service goes to the
 * subclass's runOtherService. Every UI action (click, menu, play, longPress) ends with
 * runServices, so work the screen started is finished before the test asserts. Tests share
 * controller, activity, service and receiver. A subclass must set server before tearDown runs.
 */
package com.GalbeNia.ViralSong.Free2018;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Test scaffolding of an audio screen: opens it as the dashboard does, drives its playback service and
 * the services it starts as the platform would, and works its rows, menus and dialogs.
 */
public abstract class AudioScreenHarness<A extends Activity> {
    /**
     * Extra keys always use this fixed PlaylistManager prefix, while actions use managerPrefix, so
     * both are needed to build or read a manager intent.
     */
    static final String PM_EXTRA = "com.GalbeNia.ViralSong.Free2018.PlaylistManager.extra.";
    final Application app = RuntimeEnvironment.getApplication();
    private final Class<A> screen;
    private final int title;
    private final String managerPrefix;
    /**
     * tearDown calls stop on this without a null check, so every test must assign it.
     */
    LoopbackServer server;
    /**
     * Null until startAudioService runs; runServices sends every AudioService start command to
     * this one instance.
     */
    AudioService service;
    ActivityController<A> controller;
    A activity;
    /**
     * Set by receiveManagerBroadcasts and unregistered in tearDown.
     */
    private BroadcastReceiver receiver;

    /** The screen's activity class, its title string and the action prefix of its playlist manager. */
    AudioScreenHarness(Class<A> screen, int title, String managerPrefix) {
        this.screen = screen;
        this.title = title;
        this.managerPrefix = managerPrefix;
    }

    /** Media players last 1:30; asset tracks are read back as "asset", tagged with the artist. */
    void fakeAssetMedia(String artist) {
        // 90000 ms gives the 1:30 duration, and 0 is the preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
        // Every asset file descriptor becomes the same data source key, so each track shares the
        // metadata registered on the next line.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
    }

    void startAudioService() {
        // Call this before open: the binder is registered for bindService on the AudioService
        // component, so the screen's bind during setup connects to this same instance.
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
    }

    @After
    public void tearDown() {
        // Receivers stay in the process-wide LocalBroadcastManager until the screen stops.
        if (controller != null) {
            // Lifecycle steps run in order, so the screen unregisters what it registered in
            // onPause and onStop.
            controller.pause().stop().destroy();
        }
        if (receiver != null) {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        }
        server.stop();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about 5 s. It sleeps before idling so that background
        // threads can post back to the main looper in time.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        // A timeout fails here rather than returning, so callers never go on with the condition
        // unmet.
        assertTrue(done.getAsBoolean());
    }

    /** Hands the started services their intents, as the platform would. */
    void runServices() {
        idle();
        // Intents are taken one at a time, with an idle after each, because handling one intent
        // can start further services. The loop ends when the queue is empty.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                // Every command uses flags 0 and startId 1.
                service.onStartCommand(intent, 0, 1);
            }
            else if (name.equals(SetRingtoneService.class.getName())) {
                // A new instance per intent, with onHandleIntent called directly on the test
                // thread rather than on a worker, so the ringtone work is done when this returns.
                Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
            }
            else {
                runOtherService(name, intent);
            }
        }
    }

    /** A started service that is neither the playback service nor the ringtone service. */
    abstract void runOtherService(String name, Intent intent);

    /** Opens the screen as the dashboard does. */
    void open() {
        // setup runs create, start, postCreate, resume and visible, so the screen is laid out
        // before runServices delivers what it started.
        controller = Robolectric.buildActivity(screen, new Intent().setClassName(app, screen.getName())
            .putExtra(Intent.EXTRA_TITLE, app.getString(title))).setup();
        activity = controller.get();
        runServices();
    }

    void recreate() {
        // recreate builds a new activity instance, so activity is read again; views taken from the
        // old one are stale.
        controller.recreate();
        activity = controller.get();
        runServices();
    }

    View row(int position) {
        // Only rows laid out on screen have view holders. Any other position gives null and this
        // call throws.
        return ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    String text(int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    String text(Dialog dialog, int id) {
        return text(dialog.getWindow().getDecorView(), id);
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        runServices();
    }

    Menu menu() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    void menu(int id) {
        menu().performIdentifierAction(id, 0);
        runServices();
    }

    void play(int position) {
        row(position).performClick();
        runServices();
    }

    /** Long-presses the row and picks the context menu entry. */
    void longPress(int position, int entry) {
        row(position).performLongClick();
        idle();
        // The context menu is taken to be a platform AlertDialog. Every entry whose text equals
        // the requested string is clicked; if none matches, nothing is clicked.
        ListView list = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (activity.getString(entry).equals(list.getItemAtPosition(i).toString())) {
                shadowOf(list).performItemClick(i);
            }
        }
        runServices();
    }

    Dialog trackInfo(int position) throws InterruptedException {
        longPress(position, R.string.audio_context_menu_track_info);
        // The track info dialog is the support AlertDialog, while the context menu is a platform
        // AlertDialog, so this type check tells the two apart.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return ShadowDialog.getLatestDialog();
    }

    void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    void allowWriteSettings(boolean allowed) {
        // Sets the write-settings app op for this app's uid to MODE_ALLOWED or MODE_ERRORED.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
            Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Adds each broadcast of the playlist manager to the results as its last name and status. */
    void receiveManagerBroadcasts(List<String> results) {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
            // For example, prefix "p." gives "p.broadcast.PLAYLIST_SAVED".
            filter.addAction(managerPrefix + "broadcast." + action);
        }
        // An intent matches only if the filter holds all of the intent's categories, so this lets
        // intents that carry CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // For example, action "p.broadcast.PLAYLIST_SAVED" with STATUS "OK" adds
                // "PLAYLIST_SAVED OK"; with no status it adds "PLAYLIST_SAVED null".
                results.add(action.substring(action.lastIndexOf('.') + 1) + " " + intent.getStringExtra(PM_EXTRA + "STATUS"));
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /** An empty list with the id "list", for the playlist manager to expand. */
    Playlist emptyList() {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = "list";
        return builder.build();
    }

    /** Asks the playlist manager to expand its current list from the screen's arrays and save it as p.json. */
    Intent expandIntent(int files, int titles, int descriptions, int trackTypes) {
        // The four ids are string-array resources. The action uses managerPrefix, while every
        // extra key uses PM_EXTRA.
        return new Intent(managerPrefix + "action.EXPAND").putExtra(PM_EXTRA + "FILES_RES_ID", files)
            .putExtra(PM_EXTRA + "TITLES_RES_ID", titles)
            .putExtra(PM_EXTRA + "DESCRIPTIONS_RES_ID", descriptions)
            .putExtra(PM_EXTRA + "TRACK_TYPES_RES_ID", trackTypes)
            .putExtra(PM_EXTRA + "FILENAME", "p.json").putExtra(PM_EXTRA + "SAVE_AFTER_EXPANDING", true);
    }
}
