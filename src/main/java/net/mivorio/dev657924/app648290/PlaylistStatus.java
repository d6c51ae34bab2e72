/*
 * Lists the states of a playlist's load, expand and save work, and maps names that are not known
 * to UNKNOWN.
 */
package net.mivorio.dev657924.app648290;

/**
 * State of a PlaylistManager's load, expand and save work. The names are stored in preferences and
 * extras, and read back with valueOf, or with fromName from a broadcast's extra.
 */
public enum PlaylistStatus {
	/**
	 * The names are stored, so renaming a constant makes values stored earlier read back as
	 * UNKNOWN.
	 */
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING;

	/** The constant of this name, or UNKNOWN for a name that is none, as another app may send. */
	static PlaylistStatus fromName(String name) {
		try {
			return valueOf(name);
		} catch (IllegalArgumentException e) {
			return UNKNOWN;
		}
	}
}
