package com.mivorio.dev677517.app706265;

/**
 * Progress of a playlist manager's last LOAD, EXPAND or SAVE. The managers store it by name() in
 * their shared preferences and read it back with valueOf.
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
