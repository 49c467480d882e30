/*
 * Single-value enum; PodcastPreferences returns STREAM for every context.
 */
package com.GalbeNia.ViralSong.Free2018;

/** How tracks are played: streamed by the platform player. */
public enum PlayerType {
    STREAM
}
