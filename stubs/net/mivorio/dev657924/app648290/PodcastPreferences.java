package net.mivorio.dev657924.app648290;

import android.content.Context;

/**
 * Stand-in for the podcast framework's PodcastPreferences, of which the screens use only the
 * player type: it is always STREAM.
 */
public class PodcastPreferences {
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
