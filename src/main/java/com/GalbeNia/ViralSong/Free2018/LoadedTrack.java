package com.GalbeNia.ViralSong.Free2018;

/** The statistics loaded for a stream track. */
public class LoadedTrack extends ListenerStats {
}
