package net.mivorio.dev657924.app648290;

/**
 * State of a PlaylistManager's load, expand and save work. The names are stored in preferences and
 * extras and read back with valueOf.
 */
public enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
