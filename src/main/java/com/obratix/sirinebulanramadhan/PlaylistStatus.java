/*
 * Names the steps of load, expand and save with their outcomes. Save has no cancelled value, and
 * load ends in FRESH, STALE or NOT_FOUND.
 */
package com.obratix.sirinebulanramadhan;

/**
 * State of a playlist manager's last request, persisted by name in its preferences.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
