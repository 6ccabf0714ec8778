package com.brirenex.lguduoanggrek;

/**
 * Progress of a playlist manager's load, expand and save jobs. Stored in preferences and
 * broadcast extras by name(), so the constants must not be renamed.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
