/*
 * Exercises AudioCacheService under Robolectric, through start intents and through its binder,
 * fetching tracks over HTTP from a LoopbackServer. setUp points java.io.tmpdir at the app cache
 * directory, serves two tracks, and registers a local receiver that records each cache broadcast's
 * action suffix and full intent. The await helper is the tests' clock: it keeps starting any
 * services the code under test has queued, idles the main looper and sleeps, until a condition
 * holds or about ten seconds pass. Every controller made is recorded so that tearDown can destroy
 * it; tearDown then stops the server and restores tmpdir.
 */
package com.GalbeNia.ViralSong.Free2018;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * AudioCacheService's jobs through its intents and binder. Services it starts are run here the way
 * the platform would; tracks come from LoopbackServer through the HTTP proxy.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix shared by the service's action, extra and broadcast names.
     */
    private static final String P = "com.GalbeNia.ViralSong.Free2018.";
    private static final String BROADCAST = P + "AudioCache.broadcast.";
    private static final String A = "http://example.com/a.mp3";
    private static final String B = "http://example.com/b.mp3";
    /**
     * The two bodies differ, so assertCached can tell which track's bytes landed in a file.
     */
    private static final byte[] BYTES_A = "track a".getBytes();
    private static final byte[] BYTES_B = "track b".getBytes();

    /**
     * Filled both by startCache and by await, so that tearDown destroys every service made.
     */
    private final List<ServiceController<? extends Service>> controllers = new ArrayList<>();
    /**
     * Parallel to broadcasts: the nth suffix belongs to the nth intent, and awaitBroadcast relies
     * on this to return the matching intent.
     */
    private final List<String> actions = new ArrayList<>();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only actions under BROADCAST are registered, so the substring always fits, and
            // assertions name bare suffixes such as DOWNLOADED.
            actions.add(intent.getAction().substring(BROADCAST.length()));
            broadcasts.add(intent);
        }
    };
    private Application app;
    private LoopbackServer server;
    /**
     * Saved in setUp and put back in tearDown, so later tests see the original value.
     */
    private String tmpdir;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The platform points java.io.tmpdir at the app's cache directory when the process starts
        tmpdir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        server = new LoopbackServer().serve("/a.mp3", "audio/mpeg", BYTES_A).serve("/b.mp3", "audio/mpeg", BYTES_B).start();
        IntentFilter filter = new IntentFilter();
        // An intent carrying CATEGORY_DEFAULT matches only a filter that lists that category,
        // while a filter with the category still accepts intents that carry none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only these seven actions are recorded; any other broadcast never reaches actions.
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED"}) {
            filter.addAction(BROADCAST + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<? extends Service> controller : controllers) {
            controller.destroy();
        }
        server.stop();
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    /**
     * The service is created but not started; tests either bind it or send it a start intent.
     */
    private ServiceController<AudioCacheService> startCache() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        controllers.add(controller);
        return controller;
    }

    private static AudioCacheService bind(ServiceController<AudioCacheService> controller) {
        // The onBind result is cast to ServiceBinder, and the service comes from its reference
        // field; the intent passed to onBind is empty.
        return (AudioCacheService) ((ServiceBinder<?>) controller.get().onBind(new Intent())).reference.get();
    }

    private static Intent request(String action, String uri) {
        return new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", uri);
    }

    /** Runs the services started meanwhile and the main looper until done, as the platform would. */
    @SuppressWarnings("unchecked")
    private void await(BooleanSupplier done) throws Exception {
        // At most 1000 rounds with a 10 ms sleep each, so a wait gives up after roughly ten
        // seconds plus the work done, and the final assertTrue then fails.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            // Each queued start intent becomes a created and started service of the class it
            // names, so services started by the cache actually run.
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(next.getComponent().getClassName());
                controllers.add(Robolectric.buildService(type, next).create().startCommand(0, 1));
            }
            // Idling the main looper runs posted work, including the delivery of local broadcasts.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private Intent awaitBroadcast(String action) throws Exception {
        await(() -> actions.contains(action));
        // Returns the first recorded broadcast with that action, so tests clear both lists before
        // waiting for the same action again.
        return broadcasts.get(actions.indexOf(action));
    }

    private Object downloadNotification() {
        // Returns null once the download notification is gone.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
    }

    private void assertCached(AudioCacheService service, String key, byte[] bytes) throws Exception {
        CacheItem item = service.getCacheItem(key);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(service.hasFile(key));
        // The file name must start with the cache directory, which setUp also made java.io.tmpdir.
        assertTrue(item.fileName.startsWith(app.getCacheDir().getPath()));
        assertArrayEquals(bytes, Files.readAllBytes(new File(service.getFilePath(key)).toPath()));
    }

    @Test
    public void downloadIntentCachesFileAndAutoplays() throws Exception {
        ServiceController<AudioCacheService> controller = startCache();
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        // With AUTOPLAY set, the given PendingIntent is sent after the download, and it shows up
        // as the first broadcast the application sent.
        controller.withIntent(request("DOWNLOAD", A).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", autoplay)).startCommand(0, 1);
        // The notification is posted by the start command itself, before any data arrives.
        assertNotNull(downloadNotification());

        awaitBroadcast("DOWNLOADED");
        // Exactly these two broadcasts, in this order, with no error or cache hit between them.
        assertEquals(List.of("DOWNLOADING", "DOWNLOADED"), actions);
        assertCached(bind(controller), A, BYTES_A);
        assertNull(downloadNotification());
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void secondDownloadCachedCopyAndOverwrite() throws Exception {
        AudioCacheService service = bind(startCache());
        assertTrue(service.downloadDefault(A));
        awaitBroadcast("DOWNLOADED");
        actions.clear();
        broadcasts.clear();
        assertTrue(service.downloadDefault(B));
        awaitBroadcast("DOWNLOADED");
        assertCached(service, B, BYTES_B);
        assertCached(service, A, BYTES_A);

        // A cached file is reported, not fetched again, and leaves no notification behind
        assertTrue(service.downloadDefault(A));
        await(() -> actions.contains("ALREADY_IN_CACHE"));
        assertNull(downloadNotification());

        // Overwrite fetches the file again
        byte[] changed = "track a, new".getBytes();
        // Serving the path again replaces its body, so a fresh fetch can be told apart by content.
        server.serve("/a.mp3", "audio/mpeg", changed);
        actions.clear();
        // Unlike downloadDefault, this call passes true as its second argument, and the file is
        // fetched again and its contents replaced.
        assertTrue(service.download(A, true, false, null));
        awaitBroadcast("DOWNLOADED");
        assertCached(service, A, changed);
        assertNull(downloadNotification());
    }

    @Test
    public void missingFileEndsInError() throws Exception {
        AudioCacheService service = bind(startCache());
        String missing = "http://example.com/missing.mp3";
        assertTrue(service.downloadDefault(missing));
        Intent error = awaitBroadcast("ERROR");
        // The FILE extra of the error broadcast carries text containing the 404 status.
        assertTrue(error.getStringExtra(P + "extra.FILE").contains("404"));
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(missing).state);
        assertFalse(service.hasFile(missing));
        // No partial file is left at the path the service would have used.
        assertFalse(new File(service.getFilePath(missing)).exists());
        assertNull(downloadNotification());
    }

    @Test
    public void mapIsSavedAndLoadedByAFreshService() throws Exception {
        ServiceController<AudioCacheService> first = startCache();
        AudioCacheService service = bind(first);
        // setCurrent names the map file; the map is saved there after the download, and SAVED
        // reports it.
        service.setCurrent("persist.dat");
        service.downloadDefault(A);
        awaitBroadcast("SAVED");
        assertTrue(app.getFileStreamPath("persist.dat").exists());
        String path = service.getFilePath(A);
        first.destroy();
        controllers.remove(first);
        // A new process starts with no registered maps
        AudioCacheService.registerCache("persist.dat", null);

        // Its registration has been cleared, so the new service must read persist.dat from disk
        // (reported by LOADED) and finds the entry at the same path.
        AudioCacheService second = bind(startCache());
        second.setCurrent("persist.dat");
        awaitBroadcast("LOADED");
        assertCached(second, A, BYTES_A);
        assertEquals(path, second.getFilePath(A));

        // prefetch merges the file into another current file
        actions.clear();
        broadcasts.clear();
        AudioCacheService third = bind(startCache());
        third.setCurrent("other.dat");
        // prefetch brings persist.dat's entries into other.dat's map; the wait is on hasFile,
        // since this step is checked by state rather than by broadcast.
        third.prefetch("persist.dat");
        await(() -> third.hasFile(A));
        assertCached(third, A, BYTES_A);
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        AudioCacheService service = bind(startCache());
        // An entry held before any file is set is carried into the first file's map
        service.downloadDefault(B);
        awaitBroadcast("DOWNLOADED");
        actions.clear();
        broadcasts.clear();
        service.setCurrent("first.dat");
        // After setCurrent, the entry for B made before any file was set belongs to first.dat's
        // map.
        assertCached(service, B, BYTES_B);
        service.downloadDefault(A);
        // The current file is switched while A is still downloading; the finished entry goes to
        // first.dat, the map current when the download began, so second.dat has no status for A.
        service.setCurrent("second.dat");
        awaitBroadcast("DOWNLOADED");
        assertFalse(service.hasStatus(A));
        assertNull(downloadNotification());

        // Clearing first.dat's registration makes the next setCurrent read it from disk, where
        // both A and B must be found.
        AudioCacheService.registerCache("first.dat", null);
        service.setCurrent("first.dat");
        await(() -> service.hasFile(A));
        assertCached(service, A, BYTES_A);
        assertCached(service, B, BYTES_B);
    }

    @Test
    public void deleteRemovesFileAndCachedState() throws Exception {
        ServiceController<AudioCacheService> controller = startCache();
        AudioCacheService service = bind(controller);
        service.downloadDefault(A);
        service.downloadDefault(B);
        await(() -> service.hasFile(A) && service.hasFile(B));
        String pathA = service.getFilePath(A);
        String pathB = service.getFilePath(B);

        // A is deleted through a start intent and B through the binder, and each deletion sends
        // its own DELETED.
        controller.withIntent(request("DELETE", A)).startCommand(0, 2);
        awaitBroadcast("DELETED");
        assertTrue(service.deleteCached(B));
        // lastIndexOf exceeds indexOf only once two DELETED broadcasts have been recorded.
        await(() -> actions.lastIndexOf("DELETED") > actions.indexOf("DELETED"));
        for (String key : new String[] {A, B}) {
            assertFalse(service.hasFile(key));
            // A deleted entry stays in the map, reset to READY.
            assertEquals(CacheItem.CacheState.READY, service.getCacheItem(key).state);
        }
        assertFalse(new File(pathA).exists());
        assertFalse(new File(pathB).exists());

        // A recorded file that is already gone: the item is reset, nothing is deleted
        service.setItemFlag(A, true);
        // The flag and the DOWNLOADED state are forced by hand while no file exists at the
        // recorded path.
        service.setItemStatus(A, CacheItem.CacheState.DOWNLOADED);
        assertTrue(service.deleteCached(A));
        assertFalse(service.hasFile(A));
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(A).state);
    }
}
