/*
 * Phases of loading, expanding and saving the playlist file, each with an in-progress value, its
 * outcomes and, except for saving, a cancelled value.
 */
package com.melsavel.sann;

/**
 * What the playlist manager last did with the playlist file, kept in its preferences.
 */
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
