/*
 * Status values grouped by stage: loading, expanding remote lists and saving, each with progress
 * and outcome values.
 */
package com.GalbeNia.ViralSong.Free2018;

/** The playlist manager's last status, kept in its preferences. */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
