/*
 * Declares the single playback type that tracks are played with.
 */
package net.mivorio.dev657924.app648290;

/** How tracks are played; STREAM (ordinal 0) is the PLAYER_TYPE extra 0. */
public enum PlayerType {
	STREAM
}
