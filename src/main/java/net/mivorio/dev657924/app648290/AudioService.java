package net.mivorio.dev657924.app648290;

/**
 * TEMP: minimal stand-in so that Playlist.playerState compiles; the service helper's AudioService
 * replaces this file at merge.
 */
public class AudioService {
	public enum PlayerState { Stopped, Preparing, Playing, Paused }
}
