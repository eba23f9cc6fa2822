/*
 * Playlist manager states, in stages for loading, expanding and saving, each able to end in an
 * error.
 */
package com.ralrivo.khoirumah;

/** Status of the playlist manager, persisted for its static accessors. */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
