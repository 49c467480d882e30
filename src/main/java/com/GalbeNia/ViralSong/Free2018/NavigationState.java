/*
 * Static fields, so every screen of the process reads and writes the same two values.
 */
package com.GalbeNia.ViralSong.Free2018;

/** Navigation flags shared by the screens; opening a dashboard item resets them. */
public class NavigationState {
	public static boolean active;
	public static int counter;
}
