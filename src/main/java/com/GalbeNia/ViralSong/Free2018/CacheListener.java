/*
 * Groups the audio cache listener interfaces; ItemListener receives the item key and its new
 * state.
 */
package com.GalbeNia.ViralSong.Free2018;

/**
 * Marks a listener of the audio cache.
 */
public interface CacheListener {

    /**
     * Told of every status change of a cache item.
     */
    interface ItemListener {
        void onItemStatus(String key, CacheItem.CacheState status);
    }
}
