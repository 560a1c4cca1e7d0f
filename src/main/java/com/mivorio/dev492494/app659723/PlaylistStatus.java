/*
 * Lists the stages of loading, expanding and saving a playlist, each with its success, failure and
 * cancelled outcomes.
 */
package com.mivorio.dev492494.app659723;

/** The state of a playlist manager's last job, kept by name in its preferences. */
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
