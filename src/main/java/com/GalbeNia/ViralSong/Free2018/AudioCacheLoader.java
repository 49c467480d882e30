/*
 * An IntentService, so requests run one at a time on a worker thread; each loads one cache file
 * and answers by local broadcast.
 */
package com.GalbeNia.ViralSong.Free2018;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME, registers its map with AudioCacheService under that name and
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String name = request.getStringExtra("com.GalbeNia.ViralSong.Free2018.extra.FILENAME");
        File file = getFileStreamPath(name);
        String result = "FILE_NOT_FOUND";
        if (file.exists()) {
            try {
                // The file is read into a fresh map, which is registered only after the whole read
                // succeeds.
                AudioCacheMap map = new AudioCacheMap(null);
                map.readFrom(file);
                AudioCacheService.registerCache(name, map);
                result = "LOADED";
            }
            catch (IOException | RuntimeException e) {
                // A short file or an unknown state name lands here, and nothing is registered.
                result = "ERROR";
            }
        }
        // The result becomes the action's suffix and the request's extras are copied back, so a
        // receiver can tell which file the answer is for.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.GalbeNia.ViralSong.Free2018.AudioCacheLoader.broadcast." + result).putExtras(request));
    }
}
