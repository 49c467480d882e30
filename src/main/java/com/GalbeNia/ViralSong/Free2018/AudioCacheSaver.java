/*
 * Runs one save at a time as a foreground IntentService, writing whatever map was registered with
 * AudioCacheService under the requested name.
 */
package com.GalbeNia.ViralSong.Free2018;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that cache file and broadcasts SAVED, or ERROR when
 * no map is registered or the write fails.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Foreground is started on every start request, before the intent is queued for the worker
        // thread.
        startSyncForeground(this, R.id.audio_save_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    /** The saver and the updater are started with startForegroundService; the "audio_cache" channel is AudioCacheService's. */
    static void startSyncForeground(Service service, int id) {
        // Each service passes its own id, so the saver and the updater keep separate
        // notifications.
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).setContentTitle(service.getString(R.string.audio_manager_notification_channel)).build());
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String name = request.getStringExtra("com.GalbeNia.ViralSong.Free2018.extra.FILENAME");
        // Null when no map is registered under this name, which leaves the result ERROR.
        AudioCacheMap map = AudioCacheService.findCache(name);
        String result = "ERROR";
        if (map != null) {
            try {
                // getFileStreamPath puts the file in the app's private files directory, where the
                // loader and updater look for it.
                map.writeTo(getFileStreamPath(name));
                result = "SAVED";
            }
            catch (IOException e) {
            }
        }
        // Only the file name is sent back, not the other request extras.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.GalbeNia.ViralSong.Free2018.AudioCacheSaver.broadcast." + result).putExtra("com.GalbeNia.ViralSong.Free2018.extra.FILENAME", name));
    }
}
