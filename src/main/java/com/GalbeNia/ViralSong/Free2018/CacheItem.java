/*
 * Holds the state, file path, pinned flag and playback position of one cached audio URL; copy
 * duplicates all four fields, so callers can change a copy without changing the stored entry.
 */
package com.GalbeNia.ViralSong.Free2018;

/**
 * One entry of an audio cache map, keyed there by the audio URL. AudioCacheMap.getItem returns a copy.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public CacheState state = CacheState.NONE;
    // The file is in the cache
    public boolean pinned;
    // Path of the cached file, "" when none
    public String fileName = "";
    // Playback position set by AudioCacheService.setPlaybackPosition
    int playbackPosition;

    /**
     * Each call returns a new instance with state NONE and an empty file name.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.pinned = pinned;
        item.fileName = fileName;
        item.playbackPosition = playbackPosition;
        return item;
    }
}
