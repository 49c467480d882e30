/*
 * A foreground IntentService that records one finished download; requests run one at a time on its
 * worker thread.
 */
package com.GalbeNia.ViralSong.Free2018;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map, else the file's contents) and saves that file. Broadcasts SAVED or ERROR with
 * the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.GalbeNia.ViralSong.Free2018.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startSyncForeground(this, R.id.audio_update_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String name = request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra(EXTRA + "KEY");
        String result = "ERROR";
        try {
            File file = getFileStreamPath(name);
            AudioCacheMap map = AudioCacheService.findCache(name);
            // With no registered map the file is read first, so its other items survive when it is
            // written back.
            if (map == null) {
                map = new AudioCacheMap(null);
                if (file.exists()) {
                    map.readFrom(file);
                }
            }
            // Path and flag are set before the status, so the listener notified by setStatus
            // already sees both.
            map.setPath(key, request.getStringExtra(EXTRA + "PATH"));
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.writeTo(file);
            result = "SAVED";
        }
        catch (IOException | RuntimeException e) {
        }
        // The request's extras go back with the result so the receiver can match it to its key.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.GalbeNia.ViralSong.Free2018.AudioCacheUpdater.broadcast." + result).putExtras(request));
    }
}
