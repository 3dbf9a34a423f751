package com.Elrifen;

/** The phases of the playlist manager, as stored for other components. */
public enum PlaylistStatus {
    UNKNOWN,
    /**
     * Each row is one phase followed by its possible outcomes.
     */
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
