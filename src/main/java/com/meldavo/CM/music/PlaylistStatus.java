package com.meldavo.CM.music;

/**
 * The state of a PlaylistManager, stored by name in its preferences file: the job it is doing,
 * or how its last job ended.
 */
enum PlaylistStatus {
	/** Nothing stored yet. */
	UNKNOWN,
	LOADING,
	/** Loaded, and not older than the maximum age. */
	FRESH,
	/** Found, but older than the maximum age or stamped in the future; not loaded. */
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
