/*
 * Checks Playlist's movement rules on plain JVM objects without starting Android. tones(n) builds
 * n asset tracks named tone_0.wav upward with a single "asset" type and empty title and
 * description arrays. The tests then step through next and previous under each repeat mode and
 * shuffle a 20-track list.
 */
package net.mivorio.dev657924.app648290;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

/** The playlist's moving rules: next/previous under the repeat modes, and shuffle. */
public class PlaylistTest {

	private static Playlist tones(int n) {
		String[] files = new String[n];
		for (int i = 0; i < n; i++) {
			// Names start at tone_0, so in tones(20) the file tone_7.wav sits at index 7.
			files[i] = "tone_" + i + ".wav";
		}
		return new Playlist.PlaylistExpander("Audio178981/playlist_648290_657924_178981", null)
				.expand(files, new String[0], new String[0], new String[] {"asset"}).build();
	}

	@Test
	public void nextAndPreviousFollowTheRepeatRules() {
		Playlist p = tones(3);
		p.previous();
		assertEquals(2, p.getCurrentIndex());               // previous wraps to the last track
		assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, p.getCurrentIndex());               // a skip wraps to the first

		// From the last track, a completed track with repeat OFF returns false and stays put.
		// ONE_TRACK stays on 2 but returns true, ALL_TRACKS wraps to 0, and OFF from 0 moves on to
		// 1.
		p.setCurrentIndex(2);
		p.repeatMode = Playlist.RepeatMode.OFF;
		assertFalse(p.next(Playlist.AdvanceReason.COMPLETED));   // the end of the list
		assertEquals(2, p.getCurrentIndex());
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(2, p.getCurrentIndex());
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, p.getCurrentIndex());
		p.repeatMode = Playlist.RepeatMode.OFF;
		assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(1, p.getCurrentIndex());
	}

	@Test
	public void shuffleKeepsTheCurrentTrack() {
		Playlist p = tones(20);
		p.setCurrentIndex(7);
		AudioItem current = p.getCurrentItem();
		p.shuffle();
		// The current item is unchanged by shuffle. The 20 distinct URIs show no track was lost or
		// duplicated.
		assertEquals(current, p.getCurrentItem());
		Set<String> uris = new HashSet<String>();
		for (int i = 0; i < p.size(); i++) {
			uris.add(p.getUri(i));
		}
		assertEquals(20, uris.size());
		assertTrue(p.isCurrentIndex(p.indexOfUri("tone_7.wav")));
	}
}
